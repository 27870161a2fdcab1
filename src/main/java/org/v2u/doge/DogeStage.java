package org.v2u.doge;

public enum DogeStage {
  /**
   * Before the server starts: connectors and thread pool exist, servlets can still be mounted.
   */
  STARTING
}
