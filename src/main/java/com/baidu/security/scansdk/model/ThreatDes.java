/*
 * One threat's cloud record. CacheDatabase stores it as a threatinfo row, with risk and privacy
 * kept as JSON array text.
 */
package com.baidu.security.scansdk.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The cloud's description of one threat name. rating is the server's text (e.g. "Malicious" or a level).
 */
public class ThreatDes {
    public String name;
    public String description;
    public String rating;
    /**
     * Both lists start empty, so CacheDatabase can addAll the parsed JSON into them without a null
     * check.
     */
    public List<String> risk = new ArrayList<String>();
    public List<String> privacy = new ArrayList<String>();
}
