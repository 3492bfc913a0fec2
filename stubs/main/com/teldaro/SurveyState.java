/*
 * Stand-in for the TeldaRo survey SDK, whose server cannot be had: the states that a track
 * callback is given.
 */
package com.teldaro;

public enum SurveyState {
  /** Not configured yet. */
  DISABLED,
  /** Configured, and no survey is due for the event (no survey server exists here). */
  NO_SURVEY
}
