// Stand-in for Google Play services' Task: an already completed task that hands itself to each
// listener as soon as it is added.
package tasks;

public class ResultTask {

	public interface OnCompleteListener {
		void onComplete(ResultTask task);
	}

	private final boolean successful;
	private final Object result;

	public ResultTask(boolean successful, Object result) {
		this.successful = successful;
		this.result = result;
	}

	public boolean isSuccessful() {
		return successful;
	}

	public Object getResult() {
		return result;
	}

	public ResultTask addOnCompleteListener(OnCompleteListener listener) {
		listener.onComplete(this);
		return this;
	}
}
