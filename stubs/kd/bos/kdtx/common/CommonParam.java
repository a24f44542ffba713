/* Stand-in for the ERP platform: the named parameters handed to a distributed-transaction service. */
package kd.bos.kdtx.common;

import java.util.HashMap;

public class CommonParam extends HashMap<String, Object> {
}
