/*
 * Runs one cache-creation job per prefix: it registers a future in the owner's map, launches zzyd
 * in the given scope, calls zzN, awaits the job, and removes the entry afterwards.
 */
package com.google.android.gms.internal.mlkit_genai_prompt

import android.util.Log
import com.google.mlkit.genai.common.GenAiException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

internal class zzyf(
    private val owner: zzyg,
    private val prefix: zzaco,
) {
    suspend fun run(scope: CoroutineScope): Boolean {
        val future = zzre.zza()
        val putIfAbsent = zzyg.zzg(owner).putIfAbsent(prefix, future)
        // A non-null result means another run already holds this prefix; throwing before the try
        // block leaves that run's entry in place.
        if (putIfAbsent != null) {
            throw GenAiException(
                "Cache creation already in progress for prefix",
                null,
                -103,
            )
        }
        val deferred = scope.async(block = zzyd(future, null) as suspend CoroutineScope.() -> Boolean)
        deferred.invokeOnCompletion(zzye(future))
        try {
            this.owner.zzN(this.prefix, null)
            if (deferred.await()) {
                return true
            }
            throw GenAiException(
                "Cache creation failed for prefix",
                null,
                -103,
            )
        } catch (e: GenAiException) {
            // Only GenAiException reaches zzi; other failures skip it but still pass through
            // finally.
            future.zzi(e)
            throw e
        } finally {
            val removed = zzyg.zzg(this.owner).remove(this.prefix)
            // A missing entry means something else removed it during the run.
            if (removed == null) {
                Log.w("CacheCreationProcessor", "Future not found in map for prefix request")
            }
        }
    }
}
