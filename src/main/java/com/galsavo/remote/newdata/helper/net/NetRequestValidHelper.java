/*
 * Empty class with no fields or methods; it holds no behavior.
 */
package com.galsavo.remote.newdata.helper.net;

public class NetRequestValidHelper {

}
