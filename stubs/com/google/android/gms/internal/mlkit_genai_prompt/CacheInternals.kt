// Stand-in for ML Kit GenAI Prompt internals: the few obfuscated-name classes that zzyf uses for
// prefix-cache creation; not the real SDK. On this stand-in no model exists, so cache creation
// never succeeds.
package com.google.android.gms.internal.mlkit_genai_prompt

import com.google.mlkit.genai.common.GenAiException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentMap

/** A prompt prefix whose cache is requested; used only as a map key. */
class zzaco

/** A pending cache-creation result. */
class zzre private constructor() {
    internal val result = CompletableDeferred<Boolean>()

    /** Completes this future with [e]. */
    fun zzi(e: GenAiException) {
        result.completeExceptionally(e)
    }

    companion object {
        /** Creates an empty future. */
        fun zza(): zzre = zzre()
    }
}

/** Owner of the in-progress cache-creation map. */
class zzyg {
    private val inProgress: ConcurrentMap<zzaco, zzre> = ConcurrentHashMap()

    /** Starts creating the cache for [prefix]; the stand-in has no model, so it does nothing. */
    fun zzN(prefix: zzaco, options: Any?) {}

    companion object {
        /** The map of prefixes whose cache creation is in progress. */
        fun zzg(owner: zzyg): ConcurrentMap<zzaco, zzre> = owner.inProgress
    }
}

/** The cache-creation job body: with no model available it reports failure (false). */
class zzyd(private val future: zzre, private val unused: Any?) : suspend (CoroutineScope) -> Boolean {
    override suspend fun invoke(scope: CoroutineScope): Boolean = false
}

/** Completion handler that settles [future] when the job ends. */
class zzye(private val future: zzre) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        if (cause != null) future.result.completeExceptionally(cause) else future.result.complete(false)
    }
}
