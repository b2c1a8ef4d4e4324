// Stand-in for Tab (a terminal tab, another part, which does not compile yet), so that ReviewRequest builds for the
// tests. Delete it once the real Tab compiles.
package com.lorrotor.hopshell.desktop

class Tab
