/*
 * Stand-in for the engine's EGL graphics stack, which this project does not hold. Only the type of
 * its context is used, to hand it to the hardware encoder factory.
 */
package tvi.webrtc;

public interface EglBase {
  interface Context {}
}
