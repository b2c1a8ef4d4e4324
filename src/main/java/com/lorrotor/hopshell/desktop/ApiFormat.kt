package com.lorrotor.hopshell.desktop

/** The request formats a hosted-model endpoint can speak. */
enum class ApiFormat(val label: String) {
  ANTHROPIC("Anthropic"),

  /**
   * OPENAI covers any endpoint that speaks the OpenAI-compatible request shape.
   */
  OPENAI("OpenAI-compatible"),
}
