/*
 * Indexes the regular files of an archive folder in the working directory into an on-disk Lucene
 * index, then runs a console loop that searches file contents and prints the names of matching
 * files. The constructor drives the order: initIndex opens or creates the index, addDocs adds only
 * files whose canonical path is not yet stored, and then each input line becomes a query. All
 * searches go through search, which opens a new reader and replaces the shared searcher field.
 * handleOutput and getUnindexedDocs read documents from that searcher and close its reader, so
 * they must run right after the search that produced their hits.
 */
package norlavan;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.CorruptIndexException;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.queryParser.ParseException;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TopScoreDocCollector;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.store.LockObtainFailedException;
import org.apache.lucene.util.Version;

public class NorlaVan {
    private static final String INDEX_DIR = "index";
    private static final String ARCHIVE_DIR = "archive";
    /**
     * Field searched when search gets a null field, so queries typed at the console match file
     * contents.
     */
    private static final String DEFAULT_SEARCH = "content";

    /**
     * Set by initIndex; addDocs and every search need it, so initIndex must run first.
     */
    private Directory index = null;
    private StandardAnalyzer analyzer = new StandardAnalyzer(
            Version.LUCENE_35);
    /**
     * Replaced on every search call; hit ids are only valid against the searcher that produced
     * them.
     */
    private IndexSearcher searcher = null;

    public static void main(String[] args) throws IOException, ParseException {
        new NorlaVan(args);
    }

    public NorlaVan(String[] args) {
        try {
            System.out.println(args);
            initIndex();
            addDocs();
            System.out.println("Input your query or type !quit! to quit.");
            BufferedReader in = new BufferedReader(new InputStreamReader(
                    System.in));
            String entrada = in.readLine();
            // The loop ends at end of input or on any line containing "quit!", so both "!quit!"
            // and "please quit!" stop it.
            while (entrada != null && !entrada.contains("quit!")) {
                // A query that can not be parsed is reported, and the next one is read.
                try {
                    ScoreDoc[] hits = search(entrada);
                    handleOutput(hits);
                } catch (ParseException e) {
                    System.out.println(e.getMessage());
                }
                System.out.println("Input your query or type !quit! to quit.");
                entrada = in.readLine();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * The content field is read from the reader and indexed but not stored, so only the title and
     * the canonical path can be shown or compared later.
     */
    private void addDoc(final IndexWriter w, final File f) throws IOException, NoSuchAlgorithmException, ParseException {
        final Document doc = new Document();
        final FileReader fr = new FileReader(f);
        final String canonicalPath = f.getCanonicalPath();
        final String name = f.getName();
        doc.add(new Field("title", name, Field.Store.YES, Field.Index.ANALYZED));
        doc.add(new Field("content", fr));
        // The stored canonical path is what getUnindexedDocs compares exactly to detect files
        // already in the index.
        doc.add(new Field(CANONICAL_PATH, canonicalPath,
                Field.Store.YES, Field.Index.ANALYZED));
        w.addDocument(doc);
    }

    /**
     * A missing directory is created and given an empty committed index; an existing directory is
     * opened as it is.
     */
    private void initIndex() throws Exception {
        final File f = new File(INDEX_DIR);
        if (!f.exists()) {
            final boolean created = f.mkdir();
            if (!created) {
                throw new Exception("Can not create index directory!");
            }
            System.out.println("Index directory successfully created.");
            index = FSDirectory.open(f);
            final IndexWriterConfig config = new IndexWriterConfig(
                    Version.LUCENE_35, analyzer);
            final IndexWriter w = new IndexWriter(index, config);
            // Committing the empty index gives search an index to open even when no file is ever
            // added.
            w.commit();
            w.close();
        } else {
            System.out.println("Index directory already exists.");
            System.out.println("Creating index...");
            index = FSDirectory.open(f);
        }
    }

    private void addDocs() throws CorruptIndexException,
            LockObtainFailedException, IOException, NoSuchAlgorithmException,
            ParseException {
        // If the archive folder is missing or is not a directory, nothing is added and no writer
        // is opened.
        String dir = System.getProperty("user.dir");
        dir = dir + "/" + ARCHIVE_DIR;
        final File f = new File(dir);
        if (f.exists() && f.isDirectory()) {
            System.out.println("Archive directory found.");
            // Unindexed files are collected before the writer opens, so a restart does not add the
            // same files again.
            final ArrayList<File> files = getUnindexedDocs(f);
            final IndexWriterConfig config = new IndexWriterConfig(
                    Version.LUCENE_35, analyzer);
            // The default open mode of IndexWriterConfig is create-or-append, so new files are
            // added to the existing index.
            final IndexWriter w = new IndexWriter(index, config);
            for (final File file : files) {
                System.out.println("Adding file " + file.getName() + " to index.");
                final FileReader fr = new FileReader(file);
                addDoc(w, file);
                fr.close();
            }
            // Closing the writer commits the added documents, which the next search sees because
            // it opens a fresh reader.
            w.close();
        }
    }

    /**
     * Runs one search per directory entry and closes that search's reader before moving to the
     * next entry.
     */
    private ArrayList<File> getUnindexedDocs(File dir) throws IOException, ParseException {
        final ArrayList<File> ret = new ArrayList<File>();
        for (final File file : dir.listFiles()) {
            // The canonical path is looked up as one escaped phrase; as the analyzer drops case and
            // punctuation, only a hit whose stored path is this very path counts as already indexed.
            final String path = file.getCanonicalPath();
            final ScoreDoc[] hits = search(CANONICAL_PATH, "\"" + QueryParser.escape(path) + "\"");
            boolean indexed = false;
            // A file counts as indexed if any of the at most 10 hits stores exactly this path; for
            // example, /a/B.txt and /a/b.txt analyze to the same terms but differ as stored
            // strings, so neither hides the other.
            for (final ScoreDoc hit : hits) {
                indexed |= path.equals(searcher.doc(hit.doc).get(CANONICAL_PATH));
            }
            searcher.getIndexReader().close();
            // add file if doc not found in index; folders are not files to index
            if (!indexed && file.isFile()) {
                ret.add(file);
            }
        }
        return ret;
    }

    private ScoreDoc[] search(String strQuery) throws ParseException, CorruptIndexException, IOException {
        return search(null, strQuery);
    }

    private static final String CANONICAL_PATH = "canonicalpath";
    /**
     * Queries are parsed with the same analyzer used for indexing, so typed terms are lowercased
     * and tokenized just as file contents were.
     */
    private ScoreDoc[] search(String field, String strQuery) throws IOException, ParseException {
        if (field == null) {
            field = DEFAULT_SEARCH;
        }
        final Query q = new QueryParser(Version.LUCENE_35, field, analyzer)
                .parse(strQuery);
        // At most 10 hits are returned.
        final int hitsPerPage = 10;
        // Each call opens a new reader; the caller closes it through searcher.getIndexReader().
        final IndexReader reader = IndexReader.open(index);
        searcher = new IndexSearcher(reader);
        final TopScoreDocCollector collector = TopScoreDocCollector.create(
                hitsPerPage, true);
        searcher.search(q, collector);
        return collector.topDocs().scoreDocs;
    }

    private void handleOutput(ScoreDoc[] hits) throws CorruptIndexException, IOException {
        System.out.println("Found " + hits.length + " hits.");
        // Results are numbered from 1 in score order, and the title printed is the file name.
        for (int i = 0; i < hits.length; ++i) {
            final int docId = hits[i].doc;
            final Document d = searcher.doc(docId);
            System.out.println((i + 1) + ". " + d.get("title"));
        }
        // Closing here ends this searcher and its reader; the next search creates fresh ones.
        searcher.close();
        searcher.getIndexReader().close();
    }

}
