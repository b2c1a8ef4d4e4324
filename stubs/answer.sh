#!/bin/sh
# Stand-in for a model's answer, shared by stubs/bin/claude, stubs/bin/codex and ModelStandIn.kt: reads a
# prompt made by AiAsk on stdin and answers from its own text, in the format that prompt asks for. No network.
p=$(cat)
tab=$(printf '\t')
# The lines between "----- begin NAME -----" and "----- end NAME -----".
section() { printf '%s\n' "$p" | awk -v l="$1" '$0 == "----- end " l " -----" { f = 0 } f { print } $0 == "----- begin " l " -----" { f = 1 }'; }
first=$(printf '%s\n' "$p" | head -n 1)

case $first in
Review*)
  text=$(section text)
  # Per changed file of a diff: name, lines added, lines removed.
  files=$(printf '%s\n' "$text" | awk '
    function see(n) { f = n; if (!(f in seen)) { seen[f] = 1; order[++k] = f } }
    /^diff --git / { n = $4; sub(/^b\//, "", n); see(n); next }
    /^\+\+\+ / { n = $2; sub(/^b\//, "", n); if (n != "/dev/null") see(n); next }
    /^--- / { next }
    /^\+/ { add[f]++; next }
    /^-/ { del[f]++; next }
    END { for (i = 1; i <= k; i++) printf "%s\t%d\t%d\n", order[i], add[order[i]], del[order[i]] }')
  if printf '%s\n' "$text" | grep -q 'rm -rf'; then
    printf 'VERDICT: STOP\nFINDING: HIGH\nTITLE: Recursive delete\nWHY: It runs rm -rf, which removes files for good.\nFIX: Check the path, or drop the command.\n'
  elif [ -n "$files" ]; then
    echo "VERDICT: CONCERNS"
    printf '%s\n' "$files" | while IFS=$tab read -r f a d; do
      sev=LOW; [ "$d" -gt 0 ] && sev=MEDIUM
      printf 'FINDING: %s\nTITLE: Check the change to %s\nWHY: %s lines added and %s removed in %s.\nFIX: Read the diff of %s before you commit it.\n' "$sev" "$f" "$a" "$d" "$f" "$f"
    done
  else
    echo "VERDICT: OK"
  fi ;;
Catch*)
  out=$(section output)
  last=$(printf '%s\n' "$out" | grep . | tail -n 1)
  err=$(printf '%s\n' "$out" | grep -Ei 'error|fail' | head -n 1)
  if [ -n "$err" ]; then state=failed; next="Fix what this says: $err"; else state=finished; next="Nothing needs you."; fi
  echo "NOW: $state, ending with: $last"
  echo "- $(printf '%s\n' "$out" | grep -c .) lines of output"
  printf '%s\n' "$out" | grep '^\$ ' | head -n 5 | sed 's/^\$ /- Ran: /'
  echo "NEXT: $next" ;;
Explain*)
  line=$(section selection | grep . | head -n 1 | sed 's/^[^ ]*[$#] //')
  n=$(section selection | grep -c .)
  [ -n "$(section 'earlier explanation')" ] && printf 'Put more simply: '
  echo "\`${line%% *}\` is the command here ($n lines selected): $line"
  echo "It runs ${line%% *} with the rest of the line as its arguments." ;;
Suggest*)
  q=$(section question | head -n 1)
  sel=$(section selection | grep . | head -n 1)
  if [ -n "$sel" ] && printf '%s' "$q" | grep -qi fix; then
    # A fix asked for the selection: a look at the first path it names, else at the command it names.
    path=$(printf '%s\n' "$sel" | tr " '\"\`" '\n' | sed 's/[:,.]*$//' | grep -E -m 1 '^(\.\.?)?/')
    name=$(printf '%s\n' "$sel" | sed 's/^[^ ]*[$#] //; s/^[^ :]*: \([^ :]*\): command not found.*/\1/; s/[: ].*//')
    if [ -n "$path" ]; then echo "COMMAND: ls -ld -- '$path'"; else echo "COMMAND: command -v -- '$name'"; fi
    echo "WHY: It checks what \"$sel\" names before anything is changed."
    exit
  fi
  words=$(printf '%s' "$q" | tr -c 'A-Za-z0-9._/-' ' ' | tr -s ' ' | sed 's/^ //; s/ $//')
  last=${words##* }
  case $(printf '%s' "$q" | tr 'A-Z' 'a-z') in
    *disk*) c="df -h" ;;
    *find*|*search*) c="grep -rn -- '$last' ." ;;
    *list*) c="ls -la" ;;
    *) c="echo '$words'" ;;
  esac
  echo "COMMAND: $c"
  echo "WHY: It answers \"$q\"." ;;
Answer*)
  echo "You asked: $(section question)"
  echo "The earlier answer had $(section 'earlier answer' | grep -c .) lines; this stand-in has nothing to add." ;;
*)
  echo "stand-in: not a prompt it knows: $first" >&2; exit 1 ;;
esac
