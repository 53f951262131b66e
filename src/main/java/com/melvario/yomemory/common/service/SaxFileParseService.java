/*
 * Runs a track import in two steps. It collects every file under the model's path, sorts them and
 * stores them in the model. It then parses each file in order with one SAX parser, one processor
 * and one reader shared by all files. Before each file it checks the stop flag, installs a new
 * PointStatus and posts progress. Directories are marked FAILED and skipped; a file whose parse
 * throws is finished with failure, reported through onFileFailed and passed over. An empty
 * collection counts as success.
 */
package com.melvario.yomemory.common.service;

import android.support.annotation.NonNull;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.melvario.cache.FileUtils;
import org.melvario.util.LogUtil;
import org.melvario.g.export.GpxReader;

/**
 * parse sax. proceed data in 2 steps:<br/>
 *
 * <pre>
 *  - collect all files in the target path, and sort them.
 *  - parse each file and save to database.
 * </pre>
 *
 */
public abstract class SaxFileParseService<M extends ParseParams> extends BookParseService<M> {

    public SaxFileParseService(String name) {
        super(name);
    }

    @Override
    public final long getBookId() {
        // Final, so subclasses cannot change where the book id comes from.
        return ((ParseParams) getModel()).getBookId();
    }

    @Override
    protected boolean doProcess() {
        final ParseParams params = (ParseParams) getModel();

        // step 1: collect all files in this path
        final List<File> files = new ArrayList<>();
        FileUtils.collectFiles(params.getPath(), files);
        if (files.isEmpty()) {
            return true;
        }
        // Sorting by path gives a repeatable order, so fileIndex values and the import order stay
        // the same for the same directory.
        Collections.sort(files);
		// save to model, for estimate process.
        params.setFiles(files);

        // step 2: parse each file
        // create sax parser
        final SAXParser parser;
		try {
			final SAXParserFactory factory = SAXParserFactory.newInstance();
			// DTD validation is off.
			factory.setValidating(false);
			parser = factory.newSAXParser();
        } catch (ParserConfigurationException | SAXException e) {
			LogUtil.error(getName(), "create SAXParser failed", e);
            return false;
        }
        // external entities are not needed for track files
        try {
            parser.getXMLReader().setFeature(
                    "http://xml.org/sax/features/external-general-entities", false);
            parser.getXMLReader().setFeature(
                    "http://xml.org/sax/features/external-parameter-entities", false);
        } catch (SAXException ignored) {
        }
        // recorder shared by all files
        final PointProcessor recorder = this.getProcessor();
        // create gpx reader with recorder
        final GpxReader reader = createReader();
        // parse each file
        final int fileCount = files.size();
        for (int i = 0; i < fileCount; i++) {
            // Checked only between files, so a stop request lets the current file finish and then
            // makes the method return false.
            if (params.stop) {
                return false;
            }
            final File file = files.get(i);
            // Must come before setProcess, which does nothing without a current status.
            params.setCurrentStatus(new PointStatus(i, file));
            if (file.isDirectory()) {
                // SaveDbProgress.FAILED is the ProcessState.FAILED constant inherited from the
                // parent class.
                params.setProcess(SaveDbProgress.FAILED);
                postProcess();
                continue;
            }
            params.setProcess(SaveDbProgress.SAVE_DB);
            postProcess();
            try {
                // begin opens the inserter that the reader's point callbacks write to, so it must
                // precede parse.
                recorder.begin();
                parser.parse(new FileInputStream(file), reader);
                recorder.finish(true);
            } catch (Exception e) {
                // Closes the inserter with false and resets the recorder's per-file state, so the
                // next file starts from a first point.
                recorder.finish(false);
                onFileFailed(e);
                continue;
            }
            onFileSuccess();
        }
        return true;
    }

    @NonNull
    protected abstract PointProcessor getProcessor();

    @NonNull
    protected abstract GpxReader createReader();

    /**
     * Adds SAVE_DB to the process states; the private constructor keeps it the only new constant.
     */
    public static class SaveDbProgress extends FileTaskState.ProcessState {
        public static final SaveDbProgress SAVE_DB = new SaveDbProgress(
                "save_db");

        private SaveDbProgress(String code) {
            super(code);
        }
    }
}
