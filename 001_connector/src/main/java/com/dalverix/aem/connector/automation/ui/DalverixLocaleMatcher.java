package com.dalverix.aem.connector.automation.ui;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.commons.lang3.StringUtils;

/**
 * Matching logic for a Dalverix locale: it matches a Dalverix locale against the configured
 * AemLocale &rarr; DalverixLocale mappings, then decides whether a single AemLocale &rarr;
 * language-copy candidate can be used (a language copy is only considered within a Dalverix
 * locale's AemLocale group).
 */
public class DalverixLocaleMatcher {

    /** Outcome of matching a Dalverix locale. */
    public enum Outcome {
        /** Exactly one AemLocale is mapped and it has a language copy. */
        SELECTED,
        /** No AemLocale is mapped to this Dalverix locale. */
        NO_MAPPING,
        /** Mapped AemLocales exist, but none has a sibling language copy configured. */
        NO_LANGUAGE_COPY,
        /** More than one AemLocale is mapped, but exactly one of them has a language copy — selected. */
        AMBIGUOUS_ONE_SELECTED,
        /** More than one mapped AemLocale has a language copy. */
        AMBIGUOUS
    }

    /** An AemLocale paired with its sibling language-copy code. */
    public static class Candidate {
        private final String mappingKey;
        private final String languageCopyCode;

        public Candidate(final String mappingKey, final String languageCopyCode) {
            this.mappingKey = mappingKey;
            this.languageCopyCode = languageCopyCode;
        }

        public String getMappingKey() {
            return mappingKey;
        }

        public String getLanguageCopyCode() {
            return languageCopyCode;
        }
    }

    /** Result of matching a Dalverix locale. */
    public static class Match {
        private final String dalverixLocale;
        private final Outcome outcome;
        private final List<String> mappedAemLocales;
        private final List<Candidate> candidates;

        public Match(final String dalverixLocale, final Outcome outcome,
                     final List<String> mappedAemLocales, final List<Candidate> candidates) {
            this.dalverixLocale = dalverixLocale;
            this.outcome = outcome;
            this.mappedAemLocales = mappedAemLocales;
            this.candidates = candidates;
        }

        public String getDalverixLocale() {
            return dalverixLocale;
        }

        public Outcome getOutcome() {
            return outcome;
        }

        public List<String> getMappedAemLocales() {
            return mappedAemLocales;
        }

        public List<Candidate> getCandidates() {
            return candidates;
        }
    }

    /** DalverixLocale (case-insensitive) &rarr; mapped AemLocales (case-insensitive, sorted). */
    private final Map<String, Set<String>> dalverixToAemLocales = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    /** Language-copy codes keyed case-insensitively by code. */
    private final Map<String, String> languageCopyCodes = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    /**
     * @param aemToDalverixMapping AemLocale &rarr; DalverixLocale as configured in the UI
     * @param languageCopyCodes     the sibling language-copy target locale codes
     */
    public DalverixLocaleMatcher(final Map<String, String> aemToDalverixMapping,
                                  final Collection<String> languageCopyCodes) {
        // Entries with a blank Dalverix locale are dropped, so they can never produce a match.
        // AemLocales that differ only in case collapse into one entry, and the first spelling seen
        // is kept.
        aemToDalverixMapping.forEach((aemLocale, dalverixLocale) -> {
            if (StringUtils.isNotBlank(dalverixLocale)) {
                // Dalverix locales are grouped case-insensitively. For example, "de-DE" and
                // "DE-de" share one group, keyed by the spelling seen first.
                dalverixToAemLocales.computeIfAbsent(dalverixLocale, key -> new TreeSet<>(String.CASE_INSENSITIVE_ORDER))
                    .add(aemLocale);
            }
        });

        // putIfAbsent keeps the first spelling when codes differ only in case. Lookups are
        // case-insensitive, so AemLocale "de_de" finds code "de_DE" and the candidate carries
        // "de_DE".
        languageCopyCodes.forEach(code -> this.languageCopyCodes.putIfAbsent(code, code));
    }

    /** Matches a Dalverix locale and returns the outcome, the mapped AemLocales and the usable candidates. */
    public Match match(final String dalverixLocale) {
        final Set<String> mapped = dalverixToAemLocales.get(dalverixLocale);
        if (mapped == null || mapped.isEmpty()) {
            return new Match(dalverixLocale, Outcome.NO_MAPPING, Collections.emptyList(), Collections.emptyList());
        }

        final List<Candidate> candidates = new ArrayList<>();
        // The set is case-insensitively sorted, so candidates come out in that same order.
        for (final String aemLocale : mapped) {
            final String copyCode = languageCopyCodes.get(aemLocale);
            if (copyCode != null) {
                candidates.add(new Candidate(aemLocale, copyCode));
            }
        }

        // The mapped set is copied, so the Match never shares the matcher's internal set.
        return new Match(dalverixLocale, outcomeOf(mapped.size(), candidates.size()),
            new ArrayList<>(mapped), candidates);
    }

    /**
     * Decides the match outcome from how many AemLocales are mapped and how many of those have a
     * sibling language copy configured.
     */
    private static Outcome outcomeOf(final int mappedCount, final int candidateCount) {
        // Order matters here. No candidates gives NO_LANGUAGE_COPY even with several mapped, and
        // two or more candidates give AMBIGUOUS regardless of the mapped count. 1 mapped and 1
        // candidate gives SELECTED; 3 mapped and 1 candidate gives AMBIGUOUS_ONE_SELECTED.
        if (candidateCount == 0) {
            return Outcome.NO_LANGUAGE_COPY;
        }
        if (candidateCount > 1) {
            return Outcome.AMBIGUOUS;
        }
        return mappedCount == 1 ? Outcome.SELECTED : Outcome.AMBIGUOUS_ONE_SELECTED;
    }
}
