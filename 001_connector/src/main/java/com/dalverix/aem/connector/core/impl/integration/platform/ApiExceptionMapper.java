/*
 * Translates SDK RestApiRuntimeException errors into the connector's exception types. The type is
 * chosen first by exception class, then by error keys carried in the response. call and run wrap
 * an SDK invocation so the caller sees only DalverixException, with the SDK error kept as the
 * cause.
 */
package com.dalverix.aem.connector.core.impl.integration.platform;

import com.dalverix.aem.connector.core.DalverixException;
import com.dalverix.aem.connector.core.impl.integration.AuthenticationException;
import com.dalverix.aem.connector.core.impl.integration.BatchIsNotSuitableException;
import com.dalverix.aem.connector.core.impl.integration.FileLockedException;
import com.dalverix.aem.connector.core.impl.integration.NoTranslatableContentException;
import com.dalverix.aem.connector.core.impl.integration.NotFoundException;
import com.dalverix.api.files.v2.FilesApi;
import com.dalverix.api.jobbatches.v1.JobBatchesApi;
import com.dalverix.api.v2.client.exception.RestApiRuntimeException;
import com.dalverix.api.v2.client.exception.client.AuthenticationErrorException;
import com.dalverix.api.v2.client.exception.client.NotFoundErrorException;

import java.util.function.Supplier;

/**
 * Turns an SDK error into the connector exception its callers catch. The SDK exception is always
 * kept as the cause.
 */
public final class ApiExceptionMapper {
    private ApiExceptionMapper() {
    }

    /**
     * The checks run in order and the first match wins, so an AuthenticationErrorException becomes
     * AuthenticationException even if it also carries a file-locked key. Anything unmatched falls
     * back to a plain DalverixException.
     */
    public static DalverixException toDalverixException(String message, RestApiRuntimeException e) {
        if (e instanceof AuthenticationErrorException) {
            return new AuthenticationException(message, e);
        } else if (e instanceof NotFoundErrorException) {
            return new NotFoundException(message, e);
        } else if (hasErrorKey(e, FilesApi.ERROR_FILE_LOCKED)) {
            return new FileLockedException(message, e);
        } else if (hasErrorKey(e, JobBatchesApi.ERROR_BATCH_NOT_SUITABLE)) {
            return new BatchIsNotSuitableException(message, e);
        } else if (hasErrorKey(e, JobBatchesApi.ERROR_NO_TRANSLATABLE_CONTENT)) {
            return new NoTranslatableContentException(message, e);
        }
        return new DalverixException(message, e);
    }

    /**
     * Makes an SDK call; its error comes out as the connector exception, with the given message.
     */
    public static <T> T call(String message, Supplier<T> apiCall) throws DalverixException {
        // Only RestApiRuntimeException is caught; other runtime exceptions from the supplier pass
        // through unchanged.
        try {
            return apiCall.get();
        } catch (RestApiRuntimeException e) {
            throw toDalverixException(message, e);
        }
    }

    public static void run(String message, Runnable apiCall) throws DalverixException {
        // Adapts the Runnable to the Supplier form so both paths share one catch; the null result
        // is discarded.
        call(message, () -> {
            apiCall.run();
            return null;
        });
    }

    private static boolean hasErrorKey(RestApiRuntimeException e, String key) {
        // A null error list counts as no match, so such an exception falls through to the later
        // branches or to the generic type.
        return e.getErrors() != null && e.getErrors().stream().anyMatch(error -> key.equals(error.getKey()));
    }
}
