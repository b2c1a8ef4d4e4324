package com.lorrotor.hopshell.desktop

// Remote-file viewing size cap (1 MiB).
private const val MAX_REVIEW_FILE = 1_048_576L
