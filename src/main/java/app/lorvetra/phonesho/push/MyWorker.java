/*
 * WorkManager worker enqueued after each data message by MyFirebaseMessagingService; doWork
 * performs no work and reports success at once.
 */
package app.lorvetra.phonesho.push;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

public class MyWorker extends Worker {

public MyWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        }

@NonNull
@Override
public Result doWork() {

        return Result.success();
        }
        }
