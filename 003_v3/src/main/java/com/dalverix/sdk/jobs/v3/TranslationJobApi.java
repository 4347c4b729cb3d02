package com.dalverix.sdk.jobs.v3;

import javax.ws.rs.Consumes;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

/**
 * Public translation job endpoints, built by {@link TranslationJobApiFactory}. No endpoint of it is
 * called from this code base; the administrative ones are in {@link TranslationJobAdminApi}.
 */
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public interface TranslationJobApi {
}
