package com.att.dlife.httplib.http;

import java.util.HashMap;

/**
 * Request headers, name to value, sent by {@link XanbooHttpRESTConnector}.
 */
public class XanbooHttpHeader<K, V> extends HashMap<K, V> {
}
