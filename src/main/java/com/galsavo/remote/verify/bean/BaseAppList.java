/*
 * Empty public class with no fields, methods or declared superclass.
 */
package com.galsavo.remote.verify.bean;

public class BaseAppList 
{
}
