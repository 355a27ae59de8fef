package com.fenreren.testsuite;

/**
 * Mirrors text appended to a shared buffer into the log at the fine level until told to stop.
 */
public class VerboseOutput implements Runnable {

  /*
   * The buffer which contains every lines that are written to the monitored output stream. Read concurrently
   * with the writing thread, so this buffer is a synchronized structure.
   */
  private final StringBuffer buffer;

  /*
   * Indicates that the processing must stop. The current processing ends normally, i.e. it logs the
   * backlog and returns.
   */
  private volatile boolean terminated = false;

  /*
   * Constructs a new processor logging the content of the given buffer.
   */
  public VerboseOutput(final StringBuffer buffer) {
    this.buffer = buffer;
  }

  /**
   * Requires terminating the processing.
   */
  public void setTerminated() {
    this.terminated = true;
  }

  /*
   * Implements a loop where the buffer is monitored, and its new content logged at the 'fine' level. This method
   * polls the buffer and, if no new message has been pushed since last poll, it waits for a while.
   */
  @Override
  public void run() {
    // Counts characters already logged, so each pass logs only what was appended since.
    int nextPtr = 0;
    final StringBuffer buffer = this.buffer;
    boolean lastPass = false;
    for (;;) {
      final int length = buffer.length();
      if (length != nextPtr) {
        TestSuiteLogger.getLogger().fine(buffer.substring(nextPtr, length));
        nextPtr = length;
      }
      // The 'else': waiting for some time before polling the buffer, if no more messages to log.
      else {
        try {
          // An interrupt is swallowed, so only setTerminated() ends the loop.
          Thread.sleep(250);
        }
        catch (InterruptedException ie) {
        }
      }
      // The last pass enables to log the whole backlog.
      if (lastPass) {
        break;
      }
      // The processing is about to terminate, force one last loop.
      if (terminated) {
        lastPass = true;
      }
    }
  }
}
