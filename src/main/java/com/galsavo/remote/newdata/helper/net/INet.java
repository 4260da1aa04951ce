package com.galsavo.remote.newdata.helper.net;

/**
 * Marker type of the network request classes.
 */
public interface INet {
}
