package android.support.v4.app;

/**
 * A JobIntentService whose work queue survives the SecurityException that dequeueing a job's work
 * can throw after the job was stopped: that work is dropped instead of crashing the process.
 */
public abstract class SafeJobIntentService extends JobIntentService {

    @Override
    GenericWorkItem dequeueWork() {
        try {
            return super.dequeueWork();
        } catch (SecurityException e) {
            return null;
        }
    }
}
