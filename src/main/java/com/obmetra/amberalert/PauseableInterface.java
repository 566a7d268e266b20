/*
 * Declares isPaused, which implementers answer to report whether they are paused.
 */
package com.obmetra.amberalert;

public interface PauseableInterface
{
    public boolean isPaused();
}
