/*
 * Finds the target-tree sibling before which a page should be placed so that the source order is
 * kept. It takes the source page's later siblings in order and returns the name of the first one
 * that also exists under the target parent. It returns null when none matches or when either page
 * has no parent.
 */
package com.dalverix.aem.connector.automation.impl.wcm.localization;

import com.dalverix.aem.connector.automation.impl.OrderResolver;

import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.api.resource.Resource;
import org.jetbrains.annotations.NotNull;

@Service
@Component
public class OrderResolverImpl implements OrderResolver {

	@Override
	public String getNextPageName(final Resource sourcePage, final Resource targetPage) {
		final Resource sourcePageParent = sourcePage.getParent();
		final Resource targetPageParent = targetPage.getParent();

		if (sourcePageParent == null || targetPageParent == null) {
			return null;
		}

		final List<Resource> pagesOnSameLevelInSourceTree = newArrayList(sourcePageParent.listChildren());
		final List<Resource> pagesOnSameLevelInTargetTree = newArrayList(targetPageParent.listChildren());
		final Iterable<Resource> nextPagesToSourceInSourceTree = getPagesAfter(sourcePage.getName(), pagesOnSameLevelInSourceTree);
		final Optional<Resource> nextPageInTargetTree = getNextPageInTargetTree(nextPagesToSourceInSourceTree, pagesOnSameLevelInTargetTree);

		return nextPageInTargetTree.map(Resource::getName).orElse(null);
	}

	@NotNull
	private static List<Resource> newArrayList(final Iterator<Resource> iterator) {
		return StreamSupport.stream(((Iterable<Resource>) () -> iterator).spliterator(), false)
			.collect(Collectors.<Resource>toList());
	}

	private Optional<Resource> getNextPageInTargetTree(final Iterable<Resource> nextPagesToSourceInSourceTree, final List<Resource> pagesOnSameLevelInTargetTree) {
		return StreamSupport.stream(nextPagesToSourceInSourceTree.spliterator(), false)
			.filter(hasPageWithSameNameInTargetTree(pagesOnSameLevelInTargetTree))
			.findFirst();
	}

	private Predicate<? super Resource> hasPageWithSameNameInTargetTree(final List<Resource> pagesOnSameLevelInTargetTree) {
		return new Predicate<Resource>() {
			@Override
			public boolean test(final Resource nextPageInSourceTree) {
				// Names are compared exactly and case-sensitively, and each source candidate scans
				// the whole target list.
				return pagesOnSameLevelInTargetTree.stream().anyMatch(hasPageWithSameName(nextPageInSourceTree));
			}

			private Predicate<? super Resource> hasPageWithSameName(final Resource nextPageInSourceTree) {
				return pageInTargetTree -> pageInTargetTree.getName().equals(nextPageInSourceTree.getName());
			}
		};
	}

	private Iterable<Resource> getPagesAfter(final String name, final List<Resource> pagesOnSameLevelInSourceTree) {
		// Stateful filter: it rejects every page up to and including the named one and accepts
		// every later page, so if the name never appears the result is empty. A fresh flag is
		// created on each call, and the sequential stream keeps the order that the flag depends
		// on.
		return pagesOnSameLevelInSourceTree.stream()
			.filter(new Predicate<Resource>() {
				private boolean pageFound;

				@Override
				public boolean test(final Resource input) {
					if (input.getName().equals(name)) {
						pageFound = true;
						return false;
					}
					return pageFound;
				}
			})
			.collect(Collectors.toList());
	}
}
