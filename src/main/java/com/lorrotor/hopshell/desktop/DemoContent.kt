/*
 * Holds fixed demo data as two read-only lists built once when the object is first used: the
 * guided-tour steps, each a title and body with a Pro flag that defaults to false, and the four
 * lines of the demo terminal, whose first line escapes its dollar sign so the prompt is shown as
 * text and not read as a string template.
 */
package com.lorrotor.hopshell.desktop

/**
 * The scripted demo tour: the steps of the guided tour and the lines shown in
 * the demo terminal.
 */
object DemoContent {

    /** One guided-tour step; [pro] marks the steps that show a Pro feature. */
    data class Step(val title: String, val body: String, val pro: Boolean = false)

    /**
     * There are eleven steps in list order. Only the third through the seventh pass pro = true, so
     * the five Pro steps form one consecutive run, and every other step takes the false default.
     * Since Step is a data class, two steps with the same title, body and flag compare equal.
     */
    val steps: List<Step> = listOf(
        Step("Your workspaces",
            "Binkline finds this Mac's tmux workspaces as soon as it opens: nothing to set up. They keep running after you close a tab or quit."),
        Step("An agent at work",
            "Click a workspace to open it. Here Claude is working on a project called my-app."),
        Step("An agent asks",
            "Agents stop before risky steps. The Agents panel shows the question with the exact command, on every host. Try it.",
            pro = true),
        Step("It finished",
            "When Claude or Codex finishes, the Agents panel shows the task and macOS can notify you.", pro = true),
        Step("What happened?",
            "Back from a break? Right-click the workspace for a short catch-up from its output.", pro = true),
        Step("View changes",
            "See the files the agent changed, one card each. Click a file to see what changed.", pro = true),
        Step("Review with AI",
            "A second opinion on the agent's change, from a different AI. Findings come with severity and a fix.", pro = true),
        Step("Explain",
            "Select any text in a terminal and right-click: Explain selection with AI. Ask more to go deeper."),
        Step("Ask AI for a command",
            "Say what you want; get one command. Insert types it at the prompt without Enter. You run it."),
        Step("Who answers",
            "Your own claude or codex on the host, your API key, or Binkline AI with Pro (Settings → AI). Explain asks as soon as you choose it; Review and What happened? wait for Send."),
        Step("Now your own",
            "Your own workspaces are already in the sidebar. Get Started ticks off tmux, an agent, the Claude hook and the AI on this Mac.")
    )

    /** Lines shown in the demo terminal. */
    val terminal = listOf(
        "~/my-app \$ claude \"add a login page\"",
        "● Reading src/app.py",
        "● Plan: login form and tests",
        "● Wants to run: pytest -q")
}
