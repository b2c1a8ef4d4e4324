#!/bin/sh
# Binkline's Claude Code hook, installed by Binkline as ~/.local/bin/binkline-claude.sh; Claude Code runs it as
# `sh ~/.local/bin/binkline-claude.sh EVENT` (see ~/.claude/settings.json). Inside tmux it marks the pane's
# @binkline_agent, which Binkline reads; outside tmux it does nothing.
#   PermissionRequest  sets "waiting N v3 <digest>" for a one-line Bash command (N: this request's id; digest: the
#                      first 16 bytes of SHA-256 over "Bash\n<command>", in hex), then waits for Binkline's answer
#                      "N allow" or "N deny" in @binkline_answer and hands it to Claude as its decision. Any other
#                      request is marked "waiting N" and left to Claude's own prompt, as is one nobody answers.
#   tooldone, clear    the tool ran or the turn moved on: unsets the mark and any stale answer.
# Bytes, not characters, for the checks below.
export LC_ALL=C
p=$TMUX_PANE
[ -n "$p" ] || exit 0
unmark() {
    tmux set-option -pu -t "$p" @binkline_agent 2>/dev/null
    tmux set-option -pu -t "$p" @binkline_answer 2>/dev/null
}
case $1 in
PermissionRequest) ;;
tooldone|clear) unmark; exit 0 ;;
*) exit 0 ;;
esac

# Claude's request, one JSON object; JSON strings hold no raw newlines, so joining the lines changes none.
json=$(tr -d '\r\n')
n=$(date +%s)$$
v="waiting $n"
tool=$(printf '%s\n' "$json" | sed -n 's/.*"tool_name" *: *"\([^"\\]*\)".*/\1/p')
# The command only when there is one "command" key and its string has no JSON escapes.
if [ "$tool" = Bash ] && [ "$(printf '%s\n' "$json" | grep -o '"command" *:' | wc -l)" -eq 1 ]; then
    cmd=$(printf '%s\n' "$json" | sed -n 's/.*"command" *: *"\([^"\\]*\)".*/\1/p')
    # Agents.requestDigest: printable ASCII only, not empty, no space at either end.
    case $cmd in
    '' | ' '* | *' ' | *[!\ -~]*) ;;
    *)
        s=$(printf 'Bash\n%s' "$cmd" | { sha256sum 2>/dev/null || shasum -a 256; }) &&
            v="$v v3 $(printf '%s' "${s%% *}" | cut -c1-32)" ;;
    esac
fi
tmux set-option -pu -t "$p" @binkline_answer 2>/dev/null
tmux set-option -p -t "$p" @binkline_agent "$v" || exit 0
case $v in *' v3 '*) ;; *) exit 0 ;; esac

# Ours while the mark still reads $v; only then is it cleared.
mine() { [ "$(tmux show-options -pqv -t "$p" @binkline_agent 2>/dev/null)" = "$v" ]; }
trap 'mine && unmark; exit 0' HUP INT TERM
# Claude waits 600 s for this hook; the answer is looked for twice a second for 585 s.
i=0
while [ $i -lt 1170 ] && mine; do
    a=$(tmux show-options -pqv -t "$p" @binkline_answer 2>/dev/null)
    case $a in
    "$n allow" | "$n deny")
        unmark
        if [ "$a" = "$n allow" ]; then d='"behavior":"allow"'
        else d='"behavior":"deny","message":"Denied in Binkline."'; fi
        printf '{"hookSpecificOutput":{"hookEventName":"PermissionRequest","decision":{%s}}}\n' "$d"
        exit 0 ;;
    esac
    sleep 0.5
    i=$((i + 1))
done
mine && unmark
exit 0
