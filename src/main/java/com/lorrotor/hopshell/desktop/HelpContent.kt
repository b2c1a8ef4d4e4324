/*
 * Holds the fixed help text for the app and two ways to read it. A read-only list of question
 * groups is built once, when the object is first used. The search function filters that list
 * without changing it. The setup function builds a guide for preparing another computer as a host.
 * Nothing is mutable, so callers can invoke either function in any order, from anywhere, as often
 * as they like. Setup picks a per-system variant for each of five steps and always returns them in
 * the same order. Search returns the shared list itself for a blank query and freshly built groups
 * otherwise.
 */
package com.lorrotor.hopshell.desktop

/**
 * Help content for the Mac build: the FAQ groups and the steps for setting up
 * another computer as a host.
 */
object HelpContent {

    /**
     * Group order, and question order inside each group, is the order both the full list and
     * search results keep. Search never reorders, so moving an entry here moves it everywhere it
     * is shown. Each group is made from a title and a list of questions, and those two fields are
     * what search reads back. The answer wording is only data in this file. Counts and timings
     * inside it describe behaviour defined elsewhere and are not enforced here.
     */
    val groups: List<FaqGroup> = listOf(
        FaqGroup(
            "Getting started",
            listOf(
                Faq(
                    "What is Binkline for Mac?",
                    t("A terminal for this Mac built around tmux and coding agents. Your shell and tmux workspaces are in the sidebar as soon as it opens, and the Agents panel shows every agent that is running or waiting. Help → Get Started walks through the rest."),
                ),
                Faq(
                    "Do I need another machine?",
                    t("No. Binkline works on this Mac by itself: This Mac is always the first host, with no SSH and nothing to set up. Other machines (a NAS, a server, another Mac) are optional; see Other machines."),
                ),
                Faq(
                    "Do I need tmux?",
                    t("No, but it is what makes Binkline useful. Without tmux you get plain shell tabs. With it, a workspace keeps running when you close its tab or quit Binkline, and the Agents panel can see the agents in it. With Homebrew:"),
                    c("brew install tmux"),
                    t("Binkline notices it within about 10 seconds; no restart."),
                ),
                Faq(
                    "Shell or workspace?",
                    t("+ next to This Mac → New shell opens a plain shell: it ends when you close the tab. New workspace… makes a tmux session: it keeps running after the tab closes, and you open it again from the sidebar. Workspaces you started in Terminal show up too."),
                ),
                Faq(
                    "macOS says Binkline can't be opened",
                    t("Binkline for Mac isn't registered with Apple, so macOS asks once. Open System Settings → Privacy & Security, scroll down and click Open Anyway next to the Binkline message (macOS 12: System Preferences → Security & Privacy → General). After that it opens normally. Check the download's SHA-256 against the download page first."),
                ),
                Faq(
                    "Do I need an account?",
                    t("No. There is nothing to sign up for. Your settings stay on this Mac."),
                ),
                Faq(
                    "Is there a phone app?",
                    t("Yes: Binkline for Android. Phone… in the sidebar shows a code the phone will scan to add your hosts (the scanner comes in a later Android build)."),
                ),
            ),
        ),
        FaqGroup(
            "Agents",
            listOf(
                Faq(
                    "How do I start an agent?",
                    t("+ next to This Mac → Start Claude, Codex, AGY, OpenCode, Kimi, Grok, Aider or Command Code: the menu lists the ones installed on that host. Pick its folder (on This Mac with Choose…); Binkline makes a new tmux workspace named after it there, types the command with Enter, and opens the tab. Right-click an existing workspace → Start … here to use that one, in the workspace's folder. Add your own commands (for example cd ~/project && claude) in Settings → Saved agents. The agent must be installed and signed in."),
                ),
                Faq(
                    "Where do I see my agents?",
                    t("The Agents panel on the right lists Claude, Codex and other agents running in tmux workspaces, grouped by agent. Waiting ones sit at the top with their question. Binkline checks every 3 seconds. Open goes to the agent's own pane. When an agent waits and you aren't looking at it, macOS shows a notification, and the menu-bar icon counts the waiting ones."),
                ),
                Faq(
                    "How do I approve Claude from Binkline?",
                    t("Install the Claude hook once: Help → Get Started, or Settings → Claude hook. It adds a small script to ~/.local/bin and four hook entries to ~/.claude/settings.json; restart running Claude sessions. Claude must run inside tmux. Then a waiting card shows the command with Approve and Deny. Approve answers that request only, and only while it still shows the same command. Deny blocks that tool call; Claude may continue the turn."),
                ),
                Faq(
                    "Can I delete hopshell-claude.sh?",
                    t("Yes, once every Claude session has restarted after Update Claude hook. Older sessions still run it until they restart."),
                ),
                Faq(
                    "Which folder does a workspace use?",
                    t("The one you pick when you create it (New workspace…, or + → Start an agent). Agents you start there with Start … here open in that folder. Right-click a workspace → Set folder… to change it for later windows and agents; running panes stay where they are. A folder that isn't there yet can be created with Create folder (the folder above it must already exist). Your last 5 folders per host are offered."),
                ),
                Faq(
                    "Codex and other agents?",
                    t("Binkline shows them waiting and offers Open: you answer in the pane. No keystroke is ever sent to an agent for you."),
                ),
                Faq(
                    "Can it tell me when a long job or AI agent finishes?",
                    t("Claude and Codex tasks that worked for at least 20 seconds appear under Finished in the Agents panel for an hour. You get a macOS notification unless you are looking at that workspace. For another command, right-click a workspace or tmux tab → Tell me when this finishes. Binkline checks every 3 seconds while connected. On hosts without a full `ps` (some NAS boxes), a script run with bash or sh may still look idle. Success or failure is not shown."),
                ),
                Faq(
                    "Can other agents appear in the Agents panel?",
                    t("Yes, as Open-only alerts. On a connected host, Binkline checks tmux's bell flag (only for agents it knows: AGY, OpenCode, Command Code, Kimi, Aider, Grok) and the pane option @binkline_agent (any program). A bell can mean a finished turn or a request for help. Your agent's own hook can set attention with the command below. Open selects its pane and clears the attention flag; viewing the window clears the bell. tmux flags a bell only in a background window, so a bell in the window in front never reaches the inbox (the normal Bell notification still fires). Use the attention hook for reliable alerts. tmux bells belong to a window, so a split window can alert for more than one pane. These alerts never offer Approve or Deny:"),
                    c("tmux set-option -p -t \"\$TMUX_PANE\" @binkline_agent attention"),
                ),
                Faq(
                    "How do I get AGY alerts?",
                    t("AGY 1.4.11: bell and Stop-hook alerts were tested with a real completed turn on the Mac (2026-11-06); S24 verification is still pending. Enable the native bell with notifications: true in AGY settings. For a flag, merge this named hook into .agents/hooks.json in your project; keep existing hooks. Start AGY inside tmux. Stop alerts mean the turn ended, not necessarily a permission question:"),
                    c("agy --settings '{\"notifications\":true}'"),
                    c("{\"binkline\": {\"Stop\": [{\"type\": \"command\", \"command\": \"tmux set-option -p -t \\\"\$TMUX_PANE\\\" @binkline_agent attention\"}]}}"),
                ),
                Faq(
                    "How do I make Claude Code ring the bell?",
                    t("On the host, add this line to ~/.claude/settings.json (inside the outer { }; if the file doesn't exist, create it with the braces):"),
                    c("\"preferredNotifChannel\": \"terminal_bell\""),
                    t("Claude Code then rings when it finishes a task or waits for your permission while you seem away. Restart Claude Code to apply it."),
                ),
                Faq(
                    "How do I make Codex ring the bell?",
                    t("On the host, add these lines under [tui] in ~/.codex/config.toml (add the [tui] line if the file has none):"),
                    c("notifications = true\nnotification_method = \"bel\"\nnotification_condition = \"always\""),
                    t("Codex then rings each time it finishes a turn. \"bel\" is the plain bell, which tmux passes on. \"always\" is needed because inside tmux Codex can't tell whether you're watching. Restart Codex to apply it."),
                ),
                Faq(
                    "Closing the window or quitting",
                    t("Closing the window hides it: alerts keep coming and the menu-bar icon shows how many agents wait. Quit (⌘Q) ends Binkline. tmux workspaces and the agents in them keep running."),
                ),
            ),
        ),
        FaqGroup(
            "AI",
            listOf(
                Faq(
                    "Where do I start with the AI?",
                    t("Select text in a terminal and right-click. Help → AI Guide shows everything it can do on one page."),
                ),
                Faq(
                    "How do I see what an agent changed?",
                    t("Right-click a workspace, tmux tab or waiting card and choose View changes. Open a file to see its diff; Review this file or Review all with AI opens a review. New untracked files are listed. Reading changes is read only."),
                ),
                Faq(
                    "What can the AI do?",
                    t("Right-click in a terminal: Explain selection, Ask AI for a command, Review selection, Review recent output and What happened?. Right-click a workspace: Review changes with AI (its git diff) and What happened?. Waiting cards: Review and What happened?. The Agents panel: Review clipboard."),
                ),
                Faq(
                    "Who answers?",
                    t("You choose in Settings → AI. Auto asks claude on this Mac (or on the host the text came from), and your API key only when claude isn't installed there. Host codex uses Codex instead. API key uses your own key for Claude, OpenAI or any compatible service, kept in the macOS Keychain. Binkline AI (Pro) joins at launch."),
                ),
                Faq(
                    "How do I set up claude or codex?",
                    t("Once, in a terminal. Claude Code:"),
                    c("curl -fsSL https://claude.ai/install.sh | bash"),
                    c("claude"),
                    t("Sign in when asked. Codex:"),
                    c("npm install -g @openai/codex"),
                    c("codex login"),
                ),
                Faq(
                    "Does AI run commands?",
                    t("Never. Ask AI for a command and Fix suggest one command. Insert types it at the prompt without pressing Enter; you read it and run it yourself."),
                ),
                Faq(
                    "Why did Insert refuse?",
                    t("It only types into a plain, empty prompt: not in full-screen apps (vim, less, top), not when the line already has text, not when the tmux pane changed. Copy always works instead."),
                ),
                Faq(
                    "What does the AI see?",
                    t("Only what you chose, after you press Review, Explain, Ask or Send: the selection, recent output (up to 300 lines and 16,000 characters), a diff or a file. A tmux tab also sends its folder. With an API key it goes to that provider, billed to your account there. With claude or codex it goes through that program to Anthropic or OpenAI under your own account."),
                ),
                Faq(
                    "How do I report an AI answer?",
                    t("Report under any answer opens Mail with the answer to support@acmeworks.example. If no mail app is available, the report is copied."),
                ),
                Faq(
                    "Do I have to use AI?",
                    t("No. Nothing is sent anywhere until you pick an AI action and confirm it."),
                ),
            ),
        ),
        FaqGroup(
            "Tabs and workspaces",
            listOf(
                Faq(
                    "Can I search a workspace's history?",
                    t("Right-click the workspace → Search history… to search its last 2,000 lines. Find (⌘F) searches only the screen and this tab's scrollback."),
                ),
                Faq(
                    "Quick commands",
                    t("Save single-line commands in Settings → Quick commands. Press ⌘E in a tab to insert one; write {name} to ask for a value each time. Run asks for confirmation unless the command is marked to run without asking."),
                ),
                Faq(
                    "Can I split a workspace?",
                    t("Right-click a workspace tab → Split right, Split below or New window. These are tmux panes and windows, so they come back when you open the workspace again."),
                ),
                Faq(
                    "How do I tag and sort workspaces?",
                    t("Right-click a workspace → Tag… gives it a colour and a name, the same as on Android. View → Sort Workspaces: Name A–Z, Recent or Tag."),
                ),
                Faq(
                    "Can I use the same workspace on my phone?",
                    t("Yes. Both see the same tmux session. Right-click a workspace → Continue on phone… shows a code that opens it on the phone (when the Android scanner arrives). The phone reaches this Mac over SSH: turn on Remote Login in System Settings → General → Sharing."),
                ),
                Faq(
                    "Bell and Reset terminal",
                    t("Settings → Terminal controls the bell sound and notifications for background tabs; the count appears on the tab. Right-click a tab → Reset terminal… for a garbled screen. Nothing runs on the host."),
                ),
                Faq(
                    "Keyboard shortcuts",
                    t("⌘T new tab, ⇧⌘N new workspace on This Mac, ⌘W close tab, ⌘1 to ⌘9 switch tabs, ⌘B hide hosts, ⇧⌘B hide agents, ⇧⌘O open the waiting agent, ⌘+ and ⌘− text size, ⌘0 default size, ⌘, Settings, ⌘? Help."),
                ),
            ),
        ),
        FaqGroup(
            "Other machines (optional)",
            listOf(
                Faq(
                    "How do I add another machine?",
                    t("+ Add host at the bottom of the sidebar. Type user@address, or a name from your ~/.ssh/config. Binkline runs this Mac's own ssh, so your keys, config names and jump hosts work as they do in Terminal. The machine needs SSH turned on: Help → Get Started → Another machine."),
                ),
                Faq(
                    "Where do passwords go?",
                    t("Nowhere. ssh asks for a password in the tab, as in Terminal, and Binkline never stores it. For no password at all, use an SSH key."),
                ),
                Faq(
                    "How do I log in with an SSH key?",
                    t("If you have no key yet, make one on this Mac:"),
                    c("ssh-keygen -t ed25519"),
                    t("Then copy it to the other machine once (it asks for the password one last time):"),
                    c("ssh-copy-id user@address"),
                ),
                Faq(
                    "How do I reach it away from home?",
                    t("Binkline connects to any address this Mac can reach. For home machines, the free Tailscale app on both is the easiest way. On the other machine:"),
                    c("tailscale ip -4"),
                ),
                Faq(
                    "What happens when the connection drops?",
                    t("tmux keeps your work running on the host. The tab shows Not connected with Reconnect; a workspace tab reattaches where you left off. A plain shell starts new."),
                ),
                Faq(
                    "Can I open a web app running on a host?",
                    t("Right-click the connected host → Port forward…. Only this Mac can open the 127.0.0.1 link. Disconnect stops every forward."),
                ),
                Faq(
                    "Can I move files to and from it?",
                    t("Yes: ⋯ next to the host → Files. Browse, upload, download, Review with AI and Copy path. An uploaded file is private to you (owner only); run chmod in a shell if others need it."),
                ),
                Faq(
                    "How does Binkline know it's the right machine?",
                    t("ssh checks the host key, as in Terminal. The first time, it asks in the tab whether to trust the machine. If the key ever changes, Binkline refuses to connect until you check it and remove the old line from ~/.ssh/known_hosts."),
                ),
            ),
        ),
        FaqGroup(
            "Price",
            listOf(
                Faq(
                    "What does it cost?",
                    t("The terminal is free: This Mac, other machines over SSH, tmux workspaces, Files, seeing agents and Open, Explain, Ask and Fix with your own claude, codex or API key."),
                ),
                Faq(
                    "What does Pro add?",
                    t("Approve and Deny for waiting agents, agent notifications and finished alerts, the agent launcher, View changes, Review with AI and What happened? with any provider, and Binkline AI: answers with no key and no setup. Pro for Mac is US$24.99 a year with a 14-day free trial, bought on acmeworks.example. Have Android? Pro + Mac, in the Android app, covers the phone and up to 2 Macs."),
                ),
            ),
        ),
        FaqGroup(
            "Privacy",
            listOf(
                Faq(
                    "Where is my data?",
                    t("On this Mac: settings in ~/Library/Application Support/Binkline; API keys and the Pro key in the macOS Keychain. Binkline talks to Acme Works only for Pro: Buy and Link exchange one-time tokens; Restore sends the email and code you type; once linked, this Mac's Pro key goes with each plan check (at start and daily), with Unlink, and with each Binkline AI ask. Binkline AI (chosen in Settings → AI, or Try Binkline AI on an answer) also sends the text you ask about and the workspace's folder path. Your own claude, codex or API key goes straight to that provider. It does not check for updates: About → Check for updates opens the download page."),
                ),
                Faq(
                    "Does my SSH traffic go through Binkline's servers?",
                    t("No. ssh connects straight from this Mac to the host."),
                ),
                Faq(
                    "What does Diagnostics send?",
                    t("Nothing by itself. Help → Diagnostics shows Binkline's version, macOS, tmux and the state of each host (connected, workspaces, waiting agents, Claude hook), without host or workspace names, addresses, error details or your home folder. Copy or Email support only when you want help."),
                ),
            ),
        ),
    )

    /** Groups holding only the questions that match [query]; all groups for a blank query. */
    fun search(query: String): List<FaqGroup> {
        // Trimming means a query of "  tmux  " searches for "tmux". A query made only of spaces or
        // tabs becomes empty and takes the early return below, so a field holding stray whitespace
        // still shows everything. Inner spaces are kept, so a phrase such as "ssh key" is passed
        // whole to each question's own matching rule. Whether case matters is decided there, not
        // here.
        val needle = query.trim()
        // The blank case returns the same list object as the groups field, not a copy. A caller
        // that compares results by reference can tell "no filter" apart from a filtered result. It
        // must not try to cast the list and change it, because that would alter the help for every
        // later caller.
        if (needle.isEmpty()) return groups
        // Going group by group with mapNotNull keeps the original group order and drops any group
        // left with no hits. For example, suppose a query matches one question under "Agents" and
        // none anywhere else. The result is then a one-element list holding a single group with
        // that one question. If nothing matches at all, the result is an empty list rather than
        // null, so callers should handle an empty list for the "no results" view.
        return groups.mapNotNull { g ->
            val hits = g.faqs.filter { it.matches(needle) }
            // A new group is built with the original title and only the matching questions,
            // instead of changing the stored group. The groups field therefore stays complete, and
            // every search starts again from the full set. A group keeps its title even when only
            // one of its many questions matched.
            if (hits.isEmpty()) null else FaqGroup(g.title, hits)
        }
    }

    /** One step of the setup guide for another computer. */
    data class SetupStep(
        val title: String,
        val body: String,
        /** (label, command) pairs. */
        val commands: List<Pair<String, String>> = emptyList(),
        val note: String? = null,
    )

    /**
     * Each label is the plain name a picker can show for the system. Setup handles these three
     * values in two different ways. The when expressions for the SSH step, the address command and
     * the tmux step list every value with no else branch. Adding a fourth constant therefore stops
     * compilation until those branches are written. The remote step uses an else branch, and the
     * address and add-host notes compare only against WINDOWS. A new value would get the generic
     * remote step and the non-Windows notes without any error.
     */
    enum class SetupSystem(val label: String) {
        MAC("Mac"),
        LINUX("Linux"),
        WINDOWS("Windows"),
    }

    /** Steps to set up a computer running [system] as a host for this Mac, in order. */
    fun setup(system: SetupSystem): List<SetupStep> {
        // Built first, this becomes step 1. All three variants share the same title and differ in
        // body, commands and note. The Mac variant gives no commands at all, so its command list
        // falls back to the empty default and only the note tells the user where the switch is.
        val ssh = when (system) {
            // The note joins two sentences with a plus and a trailing space, giving one string.
            // The first sentence is for current macOS and the second for macOS 12, which names the
            // older settings app.
            SetupSystem.MAC -> SetupStep(
                title = "Turn on SSH",
                body = "The other computer needs an SSH server.",
                note = "System Settings → General → Sharing → Remote Login. " +
                    "On macOS 12: System Preferences → Sharing → Remote Login.",
            )
            // The four command pairs are read in order. Each line with an empty label follows the
            // labelled install command it belongs to: the first enable line goes with the Debian
            // or Ubuntu install, and the second with the Fedora one. If the list is reordered or
            // split, keep each pair together, or a command will appear under the wrong
            // distribution. The NAS note covers machines where neither package manager applies.
            SetupSystem.LINUX -> SetupStep(
                title = "Turn on SSH",
                body = "The other computer needs an SSH server.",
                commands = listOf(
                    "Debian or Ubuntu" to "sudo apt install openssh-server",
                    "" to "sudo systemctl enable --now ssh",
                    "Fedora" to "sudo dnf install openssh-server",
                    "" to "sudo systemctl enable --now sshd",
                ),
                note = "NAS: turn on SSH in its control panel.",
            )
            // The body tells the user to open PowerShell as Administrator, because the commands
            // below install and configure a system service. All three commands have their own
            // labels, and no note is given, so the note stays at its null default.
            SetupSystem.WINDOWS -> SetupStep(
                title = "Turn on SSH",
                body = "Run these in PowerShell as Administrator.",
                commands = listOf(
                    "Install OpenSSH Server" to
                        "Add-WindowsCapability -Online -Name OpenSSH.Server~~~~0.0.1.0",
                    "Start SSH" to "Start-Service sshd",
                    "Start SSH automatically" to
                        "Set-Service -Name sshd -StartupType Automatic",
                ),
            )
        }
        // The address step is one value shared by all systems. Only its single command and its
        // note change with the system. The command has an empty label because the body already
        // says where to run it. The note is set only for Windows, where it says which line of the
        // command's output to read. For Mac and Linux the note is null.
        val address = SetupStep(
            title = "Find its address",
            body = "On the same network as this Mac, run this on the other computer:",
            commands = listOf(
                "" to when (system) {
                    // On a Mac, the command asks for the address of one named network interface.
                    SetupSystem.MAC -> "ipconfig getifaddr en0"
                    // On Linux, the command prints the host's addresses on one line.
                    SetupSystem.LINUX -> "hostname -I"
                    // On Windows, the command lists adapter details, which is why the Windows note
                    // picks out one line of its output.
                    SetupSystem.WINDOWS -> "ipconfig"
                },
            ),
            note = if (system == SetupSystem.WINDOWS) "Use the IPv4 Address line." else null,
        )
        // Only Linux gets install commands here: two unlabelled lines to install and start the
        // app, then the labelled address command. Mac and Windows share the else branch, which
        // tells the user to download the app instead. Every branch ends with the same labelled
        // command for reading the new address. The add-host step points back to that address as
        // one of the two to use.
        val remote = when (system) {
            SetupSystem.LINUX -> SetupStep(
                title = "Reach it away from home",
                body = "Install the free Tailscale app on this Mac and the computer. On Linux:",
                commands = listOf(
                    "" to "curl -fsSL https://tailscale.com/install.sh | sh",
                    "" to "sudo tailscale up",
                    "Then use this address in Binkline" to "tailscale ip -4",
                ),
            )
            else -> SetupStep(
                title = "Reach it away from home",
                body = "Install the free Tailscale app on this Mac and the computer (tailscale.com/download).",
                commands = listOf("Then use this address in Binkline" to "tailscale ip -4"),
            )
        }
        // This becomes step 4. Mac and Linux get install commands followed by the same labelled
        // "tmux new -s work" line to start a named session. Windows gets a different title, a body
        // that says what is lost without tmux, and a WSL2 route. The last WSL2 command installs
        // both tmux and an SSH server, so that environment can itself be added as a host.
        val tmux = when (system) {
            // On a Mac there are two commands: install through Homebrew, then start a session.
            SetupSystem.MAC -> SetupStep(
                title = "Install tmux (optional, recommended)",
                body = "tmux keeps your work running when Binkline disconnects.",
                commands = listOf(
                    "Mac with Homebrew" to "brew install tmux",
                    "Then start a workspace" to "tmux new -s work",
                ),
            )
            // On Linux there are three labelled commands, one install line per distribution family
            // and then the shared session command. Unlike the SSH step, each install line carries
            // its own label.
            SetupSystem.LINUX -> SetupStep(
                title = "Install tmux (optional, recommended)",
                body = "tmux keeps your work running when Binkline disconnects.",
                commands = listOf(
                    "Debian or Ubuntu" to "sudo apt install tmux",
                    "Fedora" to "sudo dnf install tmux",
                    "Then start a workspace" to "tmux new -s work",
                ),
            )
            // On Windows there is no native install. Both commands are labelled, and the first is
            // marked optional and says a restart follows. The note, joined from two strings with a
            // plus, says which SSH server to register as the host.
            SetupSystem.WINDOWS -> SetupStep(
                title = "tmux on Windows (workaround)",
                body = "tmux doesn't run on Windows itself. Without it, Binkline works as a terminal: no workspaces, Agents panel or catch-ups.",
                commands = listOf(
                    "Optional: install WSL2, then restart" to "wsl --install",
                    "In Ubuntu (WSL2)" to
                        "sudo apt update && sudo apt install -y tmux openssh-server",
                ),
                note = "Run Linux inside Windows with WSL2, install tmux there, and " +
                    "add WSL2's SSH server as the host.",
            )
        }
        // The body refers to "the address from step 2 or 3". That only holds while the address
        // step is second and the remote step is third in the list returned below. The note is for
        // Windows, where the username can be an account email. Every other system gets the
        // password and SSH key hint instead.
        val add = SetupStep(
            title = "Add the host in Binkline",
            body = "+ Add host in the sidebar: your username on the computer and the address from step 2 or 3, as user@address.",
            note = if (system == SetupSystem.WINDOWS) "A Microsoft account uses its email as the username."
                else "ssh asks for the password in the tab. An SSH key saves typing it: see Help.",
        )
        // The fixed order is SSH, address, remote access, tmux, then adding the host. The wording
        // of the last step depends on these positions, so any reordering must also update that
        // body text. Every call builds new step objects, so the result can be kept or thrown away
        // freely.
        return listOf(ssh, address, remote, tmux, add)
    }
}
