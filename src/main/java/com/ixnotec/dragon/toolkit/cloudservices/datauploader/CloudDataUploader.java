package com.ixnotec.dragon.toolkit.cloudservices.datauploader;

import com.ixnotec.dragon.toolkit.cloudservices.CloudServices;
import com.ixnotec.dragon.toolkit.cloudservices.DictionaryParam;
import com.ixnotec.dragon.toolkit.cloudservices.SeqChunkParam;
import com.ixnotec.dragon.toolkit.cloudservices.SeqEndParam;
import com.ixnotec.dragon.toolkit.cloudservices.SeqStartParam;
import com.ixnotec.dragon.toolkit.cloudservices.Transaction;
import com.ixnotec.dragon.toolkit.cloudservices.TransactionError;
import com.ixnotec.dragon.toolkit.cloudservices.TransactionResult;
import com.ixnotec.dragon.toolkit.core.Word;
import com.ixnotec.dragon.toolkit.core.WordAction;
import com.ixnotec.dragon.toolkit.core.WordList;
import com.ixnotec.dragon.toolkit.core.WordList.WordIterator;
import com.ixnotec.dragon.toolkit.core.data.Data.Dictionary;
import com.ixnotec.dragon.toolkit.core.data.Data.Sequence;
import com.ixnotec.dragon.toolkit.oem.api.Logger;
import com.ixnotec.dragon.toolkit.oem.api.internal.AsyncTaskHandler;
import com.ixnotec.dragon.toolkit.oem.api.internal.AsyncTaskHandler.TaskRunnable;
import com.ixnotec.dragon.toolkit.oem.api.internal.Checker;
import com.ixnotec.dragon.toolkit.util.internal.Pair;

import java.util.HashMap;
import java.util.Map;

import static junit.framework.Assert.assertNotNull;

/**
 * This class uploads grammar data to the server in form of dictionaries. To do
 * this it creates a {@link Transaction}, sent through the CloudServices passed
 * to the constructor, carrying {@link DictionaryParam}s.
 * 
 */
public class CloudDataUploader {

    private static final String DATA_PARAM_NAME = "DATA_BLOCK";
    private static final String DONE_PARAM_NAME = "UPLOAD_DONE";

    private final CloudServices _cloud;
    private final CloudDataUploaderConfig _config;
    private final AsyncTaskHandler _taskHandler;

    /**
     * Identity of the current upload; every callback compares its captured Upload against this
     * field and does nothing when they differ, so a cancelled or superseded upload can never touch
     * the iterator or call a listener.
     */
    private Upload _upload;

    private static class Upload {
        private WordIterator iterator;
        private boolean isFullIterator;

        private boolean nothingToUpload;
        private Transaction transaction;
        private int numDataBlocks;
        private int currentChecksum;
        private boolean continueUpload;
    }

    /**
     * Create a new CloudDataUploader.
     * 
     * @param cloudServices
     *            The CloudServices object used to transmit the transaction for
     *            uploading grammar data.
     */
    public CloudDataUploader(CloudServices cloudServices) {
        this(cloudServices, new CloudDataUploaderConfig());
    }

    /**
     * Create a new CloudDataUploader with a certain configuration.
     * 
     * @param cloudServices
     *            The CloudServices object used to transmit the transaction for
     *            uploading grammar data.
     * @param config
     *            The CloudDataUploaderConfig storing configuration settings
     */
    public CloudDataUploader(CloudServices cloudServices, CloudDataUploaderConfig config) {
        Checker.checkArgForNull("cloudServices", cloudServices);
        Checker.checkArgForNull("config", config);

        _cloud = cloudServices;
        _config = config;
        _taskHandler = new AsyncTaskHandler();
    }

    /**
     * Upload a WordList to the server. If the WordList does not require a full
     * update, only the changes are sent to the server. Otherwise a full upload
     * will be made.
     * 
     * @param grammarId
     *            The id of the grammar or container to upload the WordList to.
     * @param type
     *            The type of the WordList.
     * @param category
     *            The category of the WordList, sent as
     *            'structured_content_category' when not null.
     * @param list
     *            The list of words to update on the server.
     * @param listener
     *            The listener that will be called if the upload is successful
     *            or if an error occurs.
     */
    public void uploadData(String grammarId, String type, String category, WordList list, UploadListener listener) {
        uploadData(grammarId, type, category, list, false, listener);
    }

    /**
     * Upload a WordList to the server. If the WordList does not require a full
     * update and forceFullUpload is false, only the changes are sent to the
     * server. Otherwise a full upload will be made.
     * 
     * @param grammarId
     *            The id of the grammar or container to upload the WordList to.
     * @param type
     *            The type of the WordList.
     * @param category
     *            The category of the WordList, sent as
     *            'structured_content_category' when not null.
     * @param list
     *            The list of words to update on the server.
     * @param forceFullUpload
     *            If true, a full upload will be made even if only the changes
     *            could be sent.
     * @param listener
     *            The listener that will be called if the upload is successful
     *            or if an error occurs.
     */
    public void uploadData(String grammarId, String type, String category, WordList list, boolean forceFullUpload,
            UploadListener listener) {
        Checker.checkStringArgForNullOrEmpty("grammarId", grammarId);
        Checker.checkStringArgForNullOrEmpty("type", type);
        Checker.checkArgForNull("list", list);
        Checker.checkArgForNull("listener", listener);

        uploadData(null, grammarId, type, category, list, forceFullUpload, 10, listener);
    }

    private void uploadData(WordIterator iterator, final String grammarId, final String type, final String category,
            final WordList list, final boolean forceFullUpload, int transactionPriority, final UploadListener listener) {
        cancel();

        final Upload upload = new Upload();
        _upload = upload;

        // Each command is one transaction. When the iterator still has items after a successful
        // result, a new transaction with priority 1 continues from the same iterator instead of
        // starting over.
        final Transaction t = new Transaction(_config.commandName, _config.commandSettings, new Transaction.Listener() {

            @Override
            public void onTransactionStarted(Transaction t) {
                if (upload == _upload) {
                    final WordIterator it = upload.iterator;
                    final boolean clear = upload.isFullIterator;
                    // The transaction is enabled only after upload.iterator has been set in
                    // onPostRun, so the iterator should already be present when the transaction
                    // starts.
                    assertNotNull(it);

                    final TaskRunnable<DictionaryParam> uploadDoneTask = new TaskRunnable<DictionaryParam>() {
                        @Override
                        public DictionaryParam run() {
                            return _upload == upload ? new DictionaryParam(DONE_PARAM_NAME,
                                    constructUploadDone(it, grammarId, type, category, list, upload.numDataBlocks,
                                            upload.currentChecksum)) : null;
                        }

                        @Override
                        public void onPostRun(DictionaryParam param) {
                            if (_upload == upload) {
                                t.addParam(param);
                                t.finish();
                            }
                        }
                    };

                    final TaskRunnable<DictionaryParam> dataBlockTask = new TaskRunnable<DictionaryParam>() {
                        @Override
                        public DictionaryParam run() {
                            DictionaryParam param = null;
                            if (_upload == upload) {
                                Logger.debug(this,
                                        "Entering dataBlockTask, grammarId = " + grammarId + ", clear = "
                                                + (clear && !upload.continueUpload));
                                // The clear_all action goes only into the first block of a full
                                // upload. continueUpload becomes true after the first
                                // SeqStartParam, so later blocks never repeat it.
                                Dictionary dict = constructDataBlock(grammarId, type, category, constructActionsSequence(
                                        it, clear && !upload.continueUpload, type, _config.commandChunkSize));

                                boolean hasMore = false;
                                if (upload.iterator != null) {
                                    hasMore = upload.iterator.hasNext();
                                }

                                boolean keepCurrentCommand;
                                // Caps the number of blocks in one command. For example, with
                                // chunk size 100 and total size 500, blocks 1 to 4 keep the
                                // sequence open, and block 5 (100*5 = 500, not below 500) ends it.
                                if (_config.commandChunkSize * (upload.numDataBlocks + 1) < _config.commandTotalSize) {
                                    keepCurrentCommand = true;
                                } else {
                                    keepCurrentCommand = false;
                                }

                                // The blocks form a protocol sequence: SeqStart, then zero or more
                                // SeqChunk, then SeqEnd. A single plain DictionaryParam is used
                                // when one block holds everything. The sequence is always closed
                                // before uploadDoneTask runs.
                                if (upload.continueUpload) {
                                    if (hasMore && keepCurrentCommand) {
                                        // more stuff and we are still under the
                                        // cap
                                        param = new SeqChunkParam(DATA_PARAM_NAME, dict);
                                    } else {
                                        // no more stuff or we have reached the
                                        // cap
                                        param = new SeqEndParam(DATA_PARAM_NAME, dict);
                                        upload.continueUpload = false;
                                    }
                                } else {
                                    // no active request
                                    if (hasMore && keepCurrentCommand) {
                                        // more blocks follow in this command,
                                        // so use the "seq start" parameter
                                        param = new SeqStartParam(DATA_PARAM_NAME, dict);
                                        upload.continueUpload = true;
                                    } else {
                                        // we can send everything in one command
                                        param = new DictionaryParam(DATA_PARAM_NAME, dict);
                                    }
                                }
                                Logger.debug(this, "Exiting dataBlockTask, grammarId = " + grammarId);
                            }

                            return param;
                        }

                        @Override
                        public void onPostRun(DictionaryParam param) {
                            if (_upload == upload) {
                                // Counted after the block is added, so num_data_blocks in
                                // UPLOAD_DONE equals the number of DATA_BLOCK params in this
                                // transaction.
                                upload.numDataBlocks++;
                                t.addParam(param);
                                if (upload.continueUpload) {
                                    // Re-posts the same task to build the next block. The chain
                                    // stops when continueUpload is cleared, and then UPLOAD_DONE
                                    // is appended and the transaction finished.
                                    _taskHandler.post(this);
                                } else {
                                    _taskHandler.post(uploadDoneTask);
                                }
                            }
                        }
                    };

                    _taskHandler.post(dataBlockTask);
                }
            }

            @Override
            public void onTransactionProcessingStarted(Transaction t) {
            }

            @Override
            public void onTransactionResult(final Transaction t, final TransactionResult result, final boolean complete) {
                if (upload == _upload) {
                    boolean tempSuccess = false;
                    try {
                        // Any missing key, empty sequence or non-string value throws and is caught
                        // below, so a malformed response counts as failure, not a crash.
                        tempSuccess = result.getContents().getSequence("result_list").getDictionary(0)
                                .getString("status").value.equals("success");
                        if (!tempSuccess) {
                            Logger.error(this, "onTransactionResult(): key \"status \" != \"success \"");
                        }
                    } catch (Exception e) {
                        Logger.error(this, "Error parsing the transaction result when uploading grammar = " + grammarId,
                                e);
                    }
                    final boolean success = tempSuccess;
                    TaskRunnable<Boolean> resultTask = new TaskRunnable<Boolean>() {
                        @Override
                        public Boolean run() {
                            if (_upload == upload) {
                                if (success) {
                                    // Changes are accepted only when the iterator is exhausted.
                                    // While items remain they are kept pending for the next
                                    // command, so a later failure can still discard them.
                                    boolean hasMore = false;
                                    if (upload.iterator != null) {
                                        if (upload.iterator.hasNext()) {
                                            hasMore = true;
                                        } else {
                                            upload.iterator.acceptChanges();
                                        }
                                    }
                                    return hasMore;
                                } else {
                                    if (upload.iterator != null) {
                                        upload.iterator.discardChanges();
                                    }
                                }
                            }
                            return false;
                        }

                        @Override
                        public void onPostRun(Boolean hasMore) {
                            if (_upload == upload) {
                                // Cleared before calling the listener or starting the next
                                // command, so the recursive uploadData's own cancel() does not
                                // cancel this already-finished transaction.
                                _upload = null;
                                if (success) {
                                    if (hasMore) {
                                        Logger.debug(this, "More items, sending next command for grammarId = "
                                                + grammarId);
                                        // Passes the iterator as is and forceFullUpload false, so
                                        // the continuation sends a delta from where this command
                                        // stopped.
                                        uploadData(upload.iterator, grammarId, type, category, list, false,
                                                1, listener);
                                    } else {
                                        listener.onSuccess(CloudDataUploader.this, result, grammarId, false);
                                    }
                                } else {
                                    Logger.error(this, "Server error while uploading grammar = " + grammarId);
                                    listener.onError(CloudDataUploader.this, null, grammarId);
                                }
                            }
                        }
                    };
                    _taskHandler.post(resultTask);
                }
            }

            @Override
            public void onTransactionError(Transaction t, TransactionError error) {
                // A cancelled or superseded upload no longer matches _upload and does nothing.
                if (upload != _upload) {
                    return;
                }
                if (upload.nothingToUpload) {
                    _upload = null;
                    listener.onSuccess(CloudDataUploader.this, null, grammarId, true);
                } else {
                    Logger.error(this, "onTransactionError(): error code: "
                            + (error != null ? error.getErrorCode() : "unknown"));

                    // Pending changes are discarded so that the next upload resends them.
                    if (upload.iterator != null) {
                        upload.iterator.discardChanges();
                    }
                    if (upload == _upload) {
                        _upload = null;
                    }
                    listener.onError(CloudDataUploader.this, error, grammarId);
                }
            }

            @Override
            public void onTransactionIdGenerated(String transactionId) {
            }
        }, _config.commandTimeoutMs, false);

        upload.transaction = t;

        // the transaction is enqueued in 'disabled' state so that we can access
        // the word list and figure out whether to send an upload or not.
        _cloud.addTransaction(t, transactionPriority);

        // Runs on the task handler, not the caller's thread, because reading the word list may
        // take time. The transaction stays disabled until onPostRun either enables it or cancels
        // it.
        _taskHandler.post(new TaskRunnable<Pair<WordIterator, Boolean>>() {

            @Override
            public Pair<WordIterator, Boolean> run() {
                final boolean clear;
                // Only the first command of a chain may be a full upload. A passed-in iterator
                // means a continuation, which must never send clear_all again.
                if (iterator == null && (forceFullUpload || list.fullUpdateRequired())) {
                    clear = true;
                } else {
                    clear = false;
                }

                WordIterator it = iterator;
                if (it != null) {
                    // A continuation reports the iterator's running checksum as the current one,
                    // because the server already holds the blocks sent by the previous command.
                    upload.currentChecksum = it.getChecksum();
                } else {
                    if (clear) {
                        it = list.getFullIterator();
                    } else {
                        it = list.getModifiedIterator();
                    }
                    upload.currentChecksum = list.getAcceptedChecksum();
                }

                final Pair<WordIterator, Boolean> p;
                // A full upload goes ahead even when it is empty, so that clear_all still empties
                // the server-side list. A delta with no changes discards them and cancels the
                // transaction.
                if (!clear && !it.hasNext()) {
                    it.discardChanges();
                    p = null;
                } else {
                    p = new Pair<WordIterator, Boolean>(it, clear);
                }

                return p;
            }

            @Override
            public void onPostRun(Pair<WordIterator, Boolean> p) {
                if (upload == _upload) {
                    if (p == null) {
                        _upload.nothingToUpload = true;
                        // Cancelling here reaches onTransactionError, which sees nothingToUpload
                        // and reports success with complete set to true and a null result.
                        t.cancel();
                    } else {
                        _upload.iterator = p.first;
                        _upload.isFullIterator = p.second;
                        _upload.transaction.enable();
                    }
                }
            }
        });
    }

    /**
     * Delete all content from a grammar/category.
     * 
     * @param listener
     *            The listener that will be called if the delete is successful
     *            or if an error occurs.
     */
    public void deleteAll(final DeleteListener listener) {
        // Supersedes any running upload. The upload's own transaction is cancelled, and its
        // callbacks stop at the identity check.
        cancel();

        final Upload upload = new Upload();
        _upload = upload;

        final Transaction t = new Transaction(_config.commandName, _config.commandSettings, new Transaction.Listener() {

            @Override
            public void onTransactionStarted(Transaction t) {
            }

            @Override
            public void onTransactionProcessingStarted(Transaction t) {
            }

            @Override
            public void onTransactionResult(final Transaction t, TransactionResult result, boolean complete) {
                if (upload == _upload) {
                    _upload = null;
                    listener.onSuccess(CloudDataUploader.this, result);
                }
            }

            @Override
            public void onTransactionError(Transaction t, TransactionError error) {
                if (upload == _upload) {
                    _upload = null;
                    listener.onError(CloudDataUploader.this, error);
                }
            }

            @Override
            public void onTransactionIdGenerated(String transactionId) {
            }
        }, _config.commandTimeoutMs);

        upload.transaction = t;
        // Both params are added and the transaction finished before it is queued, because
        // delete-all needs no word-list access and is sent as one fixed command with priority 0.
        t.addParam(new DictionaryParam(DATA_PARAM_NAME, constructDeleteAllDataBlock()));
        t.addParam(new DictionaryParam(DONE_PARAM_NAME, constructDeleteAllUploadDone()));
        t.finish();

        _cloud.addTransaction(t, 0);
    }

    /**
     * Cancel any current upload.
     */
    public void cancel() {
        // Only the transaction is cancelled here. The iterator's pending changes are left alone,
        // since later callbacks no longer match _upload and skip discardChanges.
        if (_upload != null) {
            Upload upload = _upload;
            // Cleared before cancelling, so the error raised by cancel() fails the identity check.
            _upload = null;
            if (upload.transaction != null) {
                upload.transaction.cancel();
            }
        }
    }

    /**
     * Consumes at most maxItems entries from the iterator, and the caller continues from where
     * this stopped. A clear_all action, when requested, always comes first.
     */
    private static Sequence constructActionsSequence(WordIterator it, boolean clear, String type, int maxItems) {
        Sequence actions = new Sequence();
        if (clear) {
            Dictionary actionDict = new Dictionary();
            actionDict.put("action", "clear_all");
            actions.add(actionDict);
        }
        if (type.equals("structured_content")) {
            // Merge changes if a word appears more than once in this iterator
            // (an add and a remove of the same content id become an update).
            Map<Integer, WordAction> wordActions = new HashMap<Integer, WordAction>();
            // The post-decrement means that exactly maxItems items are read. The hasNext check
            // comes first, so no count is spent once the iterator is empty.
            while (it.hasNext() && maxItems-- > 0) {
                WordAction wordAction = it.next();
                Word word = wordAction.getWord();

                int contentId = word.getUserId();
                // Because these entries are still consumed from the iterator, a block can contain
                // fewer than maxItems items.
                if (contentId >= 0) { // entries with contentId < 0 are ignored
                    if (wordActions.containsKey(contentId)) {
                        WordAction existingWordAction = wordActions.get(contentId);
                        // Action codes: 1 followed by 2 on the same id becomes 3, keeping the
                        // earlier word. 2 followed by 1 becomes 3 with the newer word. Any other
                        // repeat keeps the first entry and logs an error.
                        if (existingWordAction.getAction() == WordAction.ADD
                                && wordAction.getAction() == WordAction.REMOVE) {
                            wordActions.put(contentId, new WordAction(existingWordAction.getWord(),
                                    WordAction.UPDATE));
                        } else if (existingWordAction.getAction() == WordAction.REMOVE
                                && wordAction.getAction() == WordAction.ADD) {
                            wordActions.put(contentId, new WordAction(word, WordAction.UPDATE));
                        } else {
                            Logger.error(CloudDataUploader.class,
                                    "Incorrect state. This situation should not be possible");
                        }
                    } else {
                        wordActions.put(contentId, wordAction);
                    }
                }
            }
            Sequence addListSeq = new Sequence();
            Sequence removeListSeq = new Sequence();
            Sequence updateListSeq = new Sequence();
            // The order inside a list follows HashMap iteration, not iterator order. Across lists,
            // add always precedes update, which precedes remove.
            for (Map.Entry<Integer, WordAction> entry : wordActions.entrySet()) {

                Dictionary dict = new Dictionary();

                WordAction wordAction = entry.getValue();
                Word word = wordAction.getWord();
                dict.put("content_id", word.getUserId());
                Dictionary content = word.getCustomForm();
                dict.put("content", content);
                switch (wordAction.getAction()) {
                    case WordAction.ADD:
                        addListSeq.add(dict);
                        break;
                    case WordAction.REMOVE:
                        removeListSeq.add(dict);
                        break;
                    case WordAction.UPDATE:
                        updateListSeq.add(dict);
                        break;
                }
            }
            if (addListSeq.size() > 0) {
                actions.add(constructActionDictionary(addListSeq, "add"));
            }
            if (updateListSeq.size() > 0) {
                actions.add(constructActionDictionary(updateListSeq, "update"));
            }
            if (removeListSeq.size() > 0) {
                actions.add(constructActionDictionary(removeListSeq, "remove"));
            }
            return actions;

        } else {
            boolean isAdding = true;
            Sequence listSeq = new Sequence();
            while (it.hasNext() && maxItems-- > 0) {
                WordAction wordAction = it.next();
                // Consecutive items with the same direction are grouped into one action. For
                // example, add a, add b, remove c, add d gives add[a,b], remove[c], add[d], which
                // keeps the original order.
                if (isAdding != wordAction.isAdded() && listSeq.size() > 0) {
                    actions.add(constructActionDictionary(listSeq, isAdding ? "add" : "remove"));
                    listSeq = new Sequence();
                }
                Word word = wordAction.getWord();
                isAdding = wordAction.isAdded();

                if (type.equals("contacts")) {
                    Dictionary contact = word.getCustomForm();
                    // A contact without a custom form is sent as a dictionary holding only its
                    // surface form as full_name.
                    if (contact == null) {
                        contact = new Dictionary();
                        contact.put("full_name", word.getSurfaceForm());
                    }
                    listSeq.add(contact);
                } else {
                    String text = word.getSurfaceForm();
                    listSeq.add(text);
                }
            }
            if (listSeq.size() > 0) {
                actions.add(constructActionDictionary(listSeq, isAdding ? "add" : "remove"));
            }
            return actions;
        }
    }

    private static Dictionary constructActionDictionary(Sequence list, String action) {

        Dictionary contentDict = new Dictionary();
        contentDict.put("list", list);

        Dictionary actionDict = new Dictionary();
        actionDict.put("content", contentDict);
        actionDict.put("action", action);

        return actionDict;
    }

    private static Dictionary constructDataBlock(String grammarId, String type, String category, Sequence actionsSeq) {
        Dictionary dataBlock = new Dictionary();

        Sequence dataListSequence = new Sequence();

        Dictionary entry = new Dictionary();
        entry.put("id", grammarId);
        entry.put("type", type);
        if(category != null) {
            entry.put("structured_content_category", category);
        }
        entry.put("actions", actionsSeq);

        dataListSequence.add(entry);
        dataBlock.put("data_list", dataListSequence);

        return dataBlock;
    }

    /**
     * Reports the checksum before this command and the iterator's checksum after the items
     * consumed so far, so each command in a chain advances the pair.
     */
    private static Dictionary constructUploadDone(WordIterator it, String grammarId, String type, String category,
            WordList list, int numDataBlocks, int currentChecksum) {
        Dictionary upload_done = new Dictionary();
        upload_done.put("num_data_blocks", numDataBlocks);

        Sequence checksums = new Sequence();

        Dictionary dict2 = new Dictionary();
        dict2.put("id", grammarId);
        dict2.put("type", type);
        if(category != null) {
            dict2.put("structured_content_category", category);
        }
        dict2.put("current_checksum", currentChecksum + "");
        dict2.put("new_checksum", it.getChecksum() + "");
        dict2.put("algorithm_id", "MD5");

        checksums.add(dict2);
        upload_done.put("checksums", checksums);

        return upload_done;
    }

    private static Dictionary constructDeleteAllDataBlock() {
        Dictionary dataBlock = new Dictionary();
        dataBlock.put("delete_all", 1);
        dataBlock.put("data_list", new Sequence());
        return dataBlock;

    }

    /**
     * Matches the single DATA_BLOCK param sent by deleteAll. The checksum list is empty because no
     * word list is involved.
     */
    private static Dictionary constructDeleteAllUploadDone() {
        Dictionary upload_done = new Dictionary();
        upload_done.put("num_data_blocks", 1);
        upload_done.put("checksums", new Sequence());
        return upload_done;
    }

    /**
     * The listener interface for receiving upload callbacks.
     * 
     */
    public interface UploadListener {
        /**
         * This method is called when all items have been uploaded
         * successfully, or when there was nothing to upload.
         * 
         * @param uploader
         *            The CloudDataUploader responsible for this upload.
         * @param result
         *            The {@link TransactionResult} object representing the
         *            server response, or null if there was nothing to upload.
         * @param grammarId
         *            The id of the grammar/container being updated.
         * @param complete
         *            True when there was nothing to upload.
         */
        void onSuccess(CloudDataUploader uploader, TransactionResult result, String grammarId, boolean complete);

        /**
         * This method is called when the upload fails.
         * 
         * @param uploader
         *            The CloudDataUploader responsible for this upload.
         * @param error
         *            The {@link TransactionError} object describing the error
         *            that occurred, or null for a server error.
         * @param grammarId
         *            The id of the grammar/container being updated.
         */
        void onError(CloudDataUploader uploader, TransactionError error, String grammarId);
    }

    /**
     * The listener interface for receiving delete callbacks.
     * 
     */
    public interface DeleteListener {
        /**
         * This method is called when content is successfully deleted.
         * 
         * @param uploader
         *            The CloudDataUploader responsible for this delete.
         * @param result
         *            The {@link TransactionResult} object representing the
         *            server response.
         */
        void onSuccess(CloudDataUploader uploader, TransactionResult result);

        /**
         * This method is called when the transaction fails.
         * 
         * @param uploader
         *            The CloudDataUploader responsible for this delete.
         * @param error
         *            The {@link TransactionError} object describing the error
         *            that occurred.
         */
        void onError(CloudDataUploader uploader, TransactionError error);
    }
}
