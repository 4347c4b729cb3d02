/*
 * Request body listing the hashcodes to search jobs by; unlike the result types, it has no builder
 * and does not implement ResponseData.
 */
package com.dalverix.sdk.jobs.v3.pto.admin;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

import java.util.List;

@Data
@Accessors(chain = true)
@NoArgsConstructor
@AllArgsConstructor
public class TranslationJobFindByContentCommandPTO {
    private List<String> hashcodes;
}
