/*
 * Checks the searchable screen against a set of stored files, starting it as the system search box
 * would, with ACTION_SEARCH and the query extra. The first test shows that matching ignores case
 * and covers whole paths, so a folder matches by name and a file inside it matches through its
 * path, and that a query with no match shows the empty overlay. The second shows that tapping a
 * folder result finishes the search and leaves opening the folder to the file list when it
 * resumes.
 */
package com.lantavia.safebox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class SearchTest extends AppTestSupport {

    private MainListActivity listFiles() throws Exception {
        server.store(USER, "docs/report.txt", "report".getBytes());
        server.store(USER, "docs/sub/deep.txt", "deep".getBytes());
        server.store(USER, "notes.txt", "hello".getBytes());
        server.store(USER, "Reports/q1.pdf", "q1".getBytes());
        MainListActivity list = openFileList();
        waitForNames(list, "docs", "Reports", "notes.txt");
        return list;
    }

    /** The host's part: the search box hands the query to the app's searchable screen. */
    private ActivityController<SearchActivity> search(String query) {
        return control(SearchActivity.class, new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query));
    }

    @Test
    public void searchFindsPathsInAnyCase() throws Exception {
        listFiles();
        SearchActivity results = search("rEpOrT").get();
        // Reports matches as a folder, report.txt by its name and q1.pdf only through its path;
        // row 1 shows report.txt's parent as "/docs/", with slashes on both ends.
        waitForNames(results, "Reports", "report.txt", "q1.pdf");
        View row = results.listView.getAdapter().getView(1, null, results.listView);
        assertEquals("/docs/", ((TextView) row.findViewById(R.id.file_item_path)).getText().toString());

        SearchActivity none = search("zzz").get();
        waitFor(() -> none.findViewById(R.id.empty_list_overlay).getVisibility() == View.VISIBLE);
        assertTrue(names(none).isEmpty());
    }

    @Test
    public void tappingFolderResultOpensItInFileList() throws Exception {
        MainListActivity list = listFiles();
        // Pausing the list first lets the later resume act as the return to it once the search has
        // finished.
        fileList.pause();
        ActivityController<SearchActivity> results = search("sub");
        waitForNames(results.get(), "sub", "deep.txt");
        tap(results.get(), "sub");
        assertTrue(results.get().isFinishing());
        results.pause();

        fileList.resume();
        // Though it showed the root before, the list now shows docs/sub with ".." and deep.txt.
        waitForNames(list, "..", "deep.txt");
    }
}
