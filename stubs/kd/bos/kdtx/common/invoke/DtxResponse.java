/* Stand-in for the ERP platform: the response of a distributed-transaction service. */
package kd.bos.kdtx.common.invoke;

public class DtxResponse {
}
