package com.jallafen.android.common.utils;

import com.jallafen.android.common.objects.AppObject;

import java.util.Comparator;

/**
 * Orders objects by how well their name matches the (lower-case) search text: names containing it
 * earlier come first, names without it last; ties go to the shorter name, then alphabetically.
 */
public class SearchComparator implements Comparator<AppObject> {

    private final String mKeyword;

    public SearchComparator(String keyword) {
        mKeyword = keyword == null ? "" : keyword.toLowerCase();
    }

    @Override
    public int compare(AppObject a, AppObject b) {
        String nameA = a.getName().toLowerCase(), nameB = b.getName().toLowerCase();
        int indexA = nameA.indexOf(mKeyword), indexB = nameB.indexOf(mKeyword);
        if (indexA != indexB) {
            return indexA < 0 ? 1 : indexB < 0 ? -1 : indexA - indexB;
        }
        if (nameA.length() != nameB.length()) {
            return nameA.length() - nameB.length();
        }
        return nameA.compareTo(nameB);
    }
}
