/*
 * A serializable query envelope whose nested Query carries request type, sender, device id,
 * version strings and session GUID with non-null defaults.
 */
package ru.welrozo.rkmobwaiter4.models;

import java.io.Serializable;

public class CmdQuery implements Serializable {
    public class Query {
        public int what = 0;
        public String who = "0";
        public String devID = "";
        public String version = "";
        public String cliver = "";
        public String av = "";
        public String sessionGUID = "";
    }
    public Query Query;
}
