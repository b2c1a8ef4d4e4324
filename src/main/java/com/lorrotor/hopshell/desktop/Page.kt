/*
 * Defines thirteen fixed page values; each ordinal follows its place in the declaration.
 */
package com.lorrotor.hopshell.desktop

enum class Page { AddHost, Settings, Files, Pair, Licences, Help, GetStarted, AiGuide, Demo, Welcome, About, Diagnostics, Pro }
