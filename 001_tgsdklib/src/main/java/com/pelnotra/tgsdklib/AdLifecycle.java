package com.pelnotra.tgsdklib;

/**
 * Empty interface with no methods or constants.
 */
public interface AdLifecycle {
}
