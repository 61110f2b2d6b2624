/*
 * Hook for putting off the device id write until external storage may be written.
 */
package com.lanbero.gamesdk;

/**
 * Implemented by processors that keep a copy of the device id on external storage. GameSDK calls
 * it once that storage may be written.
 */
public interface IDeviceHandler {
    void tryWriteDevice();
}
