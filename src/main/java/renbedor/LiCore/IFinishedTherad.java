package renbedor.LiCore;

/**
 * Implemented by a manager whose worker threads report back when each has finished.
 */
public interface IFinishedTherad {

	void doWhenFinished();
}
