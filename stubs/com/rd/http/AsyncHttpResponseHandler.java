// Stand-in for the RD SDK HTTP response handler (callbacks on a Looper).
package com.rd.http;

public class AsyncHttpResponseHandler {
}
