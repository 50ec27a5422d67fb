// Replacement for the level meter library's listener (com.google.speech.levelmeter), which can't be
// had here: it is handed each recorded buffer.
package com.google.speech.levelmeter;

public interface b {
    void a(short[] buffer);
}
