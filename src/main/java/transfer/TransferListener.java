/*
 * Callback pair that TransferTask invokes on each registered listener, for progress and for
 * completion.
 */
package transfer;

public interface TransferListener {
	void onTransferDone(TransferInfo result);
	void onTransferProgress(TransferInfo result);
}
