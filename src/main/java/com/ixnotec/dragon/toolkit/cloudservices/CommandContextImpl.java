/*
 * Wraps one remote command exchange over one of two parallel client SDK families, chosen by
 * _config.newCop(). The constructor builds listeners and an audio-parameter map for the chosen
 * family only and leaves the other family's fields null. Calls go in order: getSession fetches a
 * session asynchronously; initializeCommand acquires a resource and creates a command with
 * filled-in settings; the send methods stream parameters and audio; then endCommand and
 * freeResource close it down. SDK callbacks are wrapped in runnables bound to this context and run
 * at once on the delivering thread. Each public send method does nothing while no command exists.
 */
package com.ixnotec.dragon.toolkit.cloudservices;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.cloudservices.util.PdxConverter;
import com.ixnotec.dragon.toolkit.core.data.Data;
import com.ixnotec.dragon.toolkit.oem.api.Logger;
import com.ixnotec.dragon.toolkit.oem.api.NMTHandler;
import com.ixnotec.dragon.toolkit.oem.api.internal.Checker;
import com.ixnotec.dragon.toolkit.oem.api.internal.SystemClock;
import com.ixnotec.dragon.toolkit.oem.impl.HandlerOem;
import com.ixnotec.nmsp.client.sdk.components.core.pdx.Dictionary;
import com.ixnotec.nmsp.client.sdk.components.general.NMSPAudioSink;
import com.ixnotec.nmsp.client.sdk.components.resource.common.ResourceException;
import com.ixnotec.nmsp.client.sdk.components.resource.nmas.AudioParam;
import com.ixnotec.nmsp.client.sdk.components.resource.nmas.Command;
import com.ixnotec.nmsp.client.sdk.components.resource.nmas.NMASResource;
import com.ixnotec.nmsp.client.sdk.components.resource.nmas.NMASResourceListener;
import com.ixnotec.nmsp.client.sdk.components.resource.nmas.PDXCommandListener;
import com.ixnotec.nmsp.client.sdk.components.resource.nmas.Parameter;
import com.ixnotec.nmsp.client.sdk.components.resource.nmas.QueryError;
import com.ixnotec.nmsp.client.sdk.components.resource.nmas.QueryResult;
import com.ixnotec.nmsp.client.sdk.components.resource.nmas.QueryRetry;
import com.ixnotec.nmsp.client2.sdk.components.core.internal.pdx.PDXDictionary;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

/**
 * Wrapper for NMaS commands, resources listeners, audio parameters.
 */
class CommandContextImpl implements CommandContext {

    /**
     * Supplies sessions for getSession; taken from the CloudServices instance once, at
     * construction.
     */
    private final AccountManager _accManager;

    // COP1
    private final NMASResourceListener _rscListener1;
    /**
     * Command of the older SDK family; stays null until createNmasCommand succeeds, and every send
     * method checks it before doing anything.
     */
    private Command _cmd1;
    /**
     * Resource acquired by createNmasResource; set back to null by freeResource so that a second
     * release is skipped.
     */
    private NMASResource _rsc1;
    /**
     * Final and built once, so every command created by this context reports to the same listener.
     */
    private final PDXCommandListener _cmdListener1;
    /**
     * Audio parameters already created, keyed by parameter name; a name present here has already
     * been sent to the command and is reused for later audio chunks.
     */
    private final Map<String, AudioParam> _audioParams1;

    // NEWCOP
    private final com.ixnotec.nmsp.client2.sdk.components.resource.nmas.NMASResourceListener _rscListener2;
    /**
     * Newer-family counterpart of _cmd1, with the same null-until-created rule.
     */
    private com.ixnotec.nmsp.client2.sdk.components.resource.nmas.Command _cmd2;
    private com.ixnotec.nmsp.client2.sdk.components.resource.nmas.NMASResource _rsc2;
    /**
     * Counterpart of _cmdListener1; only one of the two listener fields is non-null for the
     * lifetime of the object.
     */
    private final com.ixnotec.nmsp.client2.sdk.components.resource.nmas.PDXCommandListener _cmdListener2;
    /**
     * Counterpart of _audioParams1, non-null only when _config.newCop() is true.
     */
    private final Map<String, com.ixnotec.nmsp.client2.sdk.components.resource.nmas.AudioParam> _audioParams2;

    /**
     * Source of the account manager and of resource acquire/release.
     */
    private final CloudServices _cs;
    /**
     * Package-private; getSession forwards both session outcomes to this transaction's current
     * state.
     */
    final Transaction _tran;
    final CloudServicesConfig _config;
    final NMTHandler _mainThreadHandler;
    /**
     * Package-private; holds a placeholder until initializeCommand stores the real command name.
     */
    String _cmdName;
    /**
     * Set only by a successful getSession; passed to resource acquisition, and the newer family
     * reads its user id and access token when creating the command.
     */
    private ASSession _sess;

    /**
     * Builds the listeners for just one SDK family, picked by _config.newCop(). _config is
     * assigned before the two factory calls because both factories read it to decide which
     * interface to implement. The results come back typed as Object and are cast here, so the cast
     * must match the branch the factory took.
     */
    CommandContextImpl(CloudServices cs,
                       Object nmspResource,
                       CloudServicesConfig config,
                       Transaction tran) {
        _cs = cs;
        _config = config;
        _tran = tran;
        _accManager = _cs.getAccountManager();
        // Placeholder name, kept until initializeCommand stores the real one.
        _cmdName = "no_cmd_yet";
        _mainThreadHandler = new HandlerOem();

        // The whole object commits to one SDK family here. Every later method branches on the same
        // flag, so the flag must not change during the object's lifetime, or methods would use the
        // null fields of the other family.
        if (!_config.newCop()) {
            _rscListener1 = (NMASResourceListener) createNmasResourceListener();
            _cmdListener1 = (PDXCommandListener) createCommandListener();
            _audioParams1 = new HashMap<String, AudioParam>();

            _rscListener2 = null;
            _cmdListener2 = null;
            _audioParams2 = null;
        } else {
            _rscListener1 = null;
            _cmdListener1 = null;
            _audioParams1 = null;

            _rscListener2 = (com.ixnotec.nmsp.client2.sdk.components.resource.nmas.NMASResourceListener) createNmasResourceListener();
            _cmdListener2 = (com.ixnotec.nmsp.client2.sdk.components.resource.nmas.PDXCommandListener) createCommandListener();
            _audioParams2 = new HashMap<String, com.ixnotec.nmsp.client2.sdk.components.resource.nmas.AudioParam>();
        }
        _sess = null;
    }

    @Override
    public boolean newCop() {
        return _config.newCop();
    }

    @Override
    public void getSession() {
        // Asynchronous: the result arrives through the listener, not a return value. On success
        // the session is stored before the transaction state is notified, so a command created in
        // reaction to that notification already sees it.
        _accManager.getSession(new ASSession.SessionListener() {

            @Override
            public void onGetSessionSucceeded(ASSession session) {
                _sess = session;
                _tran.currentState().getSessionSucceeded(session);
            }

            @Override
            public void onGetSessionFailed(ASError error) {
                _tran.currentState().getSessionFailed(error);
            }

        });
    }

    @Override
    public void initializeCommand(String cmdName, Data.Dictionary cmdSettings, int timeout) throws Exception {
        // The name is stored before the command is built so it is available to createNmasCommand.
        // If no resource is obtained, createNmasCommand returns early, the command stays null, and
        // later send calls have no effect.
        _cmdName = cmdName;
        createNmasResource();
        createNmasCommand(_cmdName, cmdSettings, timeout);
    }

    @Override
    public void endCommand() throws Exception {
        // A missing command is skipped quietly, so calling this before initializeCommand or after
        // a failed creation does nothing.
        if (!_config.newCop()) {
            if (_cmd1 != null) {
                Logger.debug(this, "Ending command");
                _cmd1.end();
            }
        } else {
            if (_cmd2 != null) {
                Logger.debug(this, "Ending command");
                _cmd2.end();
            }
        }
    }

    @Override
    public void sendAudioForParam(String audioParamName, AudioChunk audio, boolean isFinal) throws Exception {
        // Only the local for the active family is assigned below; the other stays null and is
        // never touched.
        AudioParam audioParam1 = null;
        com.ixnotec.nmsp.client2.sdk.components.resource.nmas.AudioParam audioParam2 = null;
        if (!_config.newCop()) {
            if (_cmd1 != null) {
                // Creates the audio parameter on first use of a name. sendAudioParam both records
                // it in the map and sends it, so the get on the next line finds it. Later chunks
                // for the same name reuse the stored parameter.
                if (!_audioParams1.containsKey(audioParamName)) {
                    sendAudioParam(audioParamName);
                }
                audioParam1 = _audioParams1.get(audioParamName);
            } else {
                return;
            }
        } else {
            if (_cmd2 != null) {
                if (!_audioParams2.containsKey(audioParamName)) {
                    sendAudioParam(audioParamName);
                }
                audioParam2 = _audioParams2.get(audioParamName);
            } else {
                return;
            }
        }
        // Already-encoded bytes take priority over PCM samples. A chunk with neither array set
        // sends nothing and does not end the stream.
        if (audio != null) {
            if (audio.audioBytes != null) {
                // this audio is already vocoded, so just send the buffer as is
                Logger.verbose(this, "[LATCHK] calling addAudioBuf() vocoded audio:" + audio);
                if (!_config.newCop()) {
                    audioParam1.addAudioBuf(audio.audioBytes, 0, audio.audioBytes.length, isFinal);
                } else {
                    audioParam2.addAudioBuf(audio.audioBytes, 0, audio.audioBytes.length, isFinal);
                }
            } else if (audio.audioShorts != null) {
                // this audio is PCM, so translate it to a little-endian byte buffer
                final byte[] buffer = new byte[audio.audioShorts.length * 2];
                for (int i = 0; i < audio.audioShorts.length; i++) {
                    buffer[i * 2] = (byte) audio.audioShorts[i];
                    buffer[i * 2 + 1] = (byte) (audio.audioShorts[i] >> 8);
                }
                Logger.verbose(this, "[LATCHK] calling addAudioBuf() pcm audio:" + audio);
                if (!_config.newCop()) {
                    audioParam1.addAudioBuf(buffer, 0, buffer.length, isFinal);
                } else {
                    audioParam2.addAudioBuf(buffer, 0, buffer.length, isFinal);
                }
            }
        } else {
            // A null chunk stands for end-of-stream only; the buffer passed is null with zero
            // length and carries just the final flag.
            assert (isFinal);
            // no audio: only signal the end of the stream
            Logger.debug(this, "[LATCHK] calling addAudioBuf() final");
            if (!_config.newCop()) {
                audioParam1.addAudioBuf(null, 0, 0, isFinal);
            } else {
                audioParam2.addAudioBuf(null, 0, 0, isFinal);
            }
            Logger.debug(this, "stream audio last buffer [" + isFinal + "]");
        }
    }

    @Override
    public void sendAudioParam(String name) throws Exception {
        // When no command exists, the name is not recorded either, so a later call after a command
        // is created still creates and sends the parameter.
        if (!_config.newCop()) {
            if (_cmd1 != null) {
                if (!_audioParams1.containsKey(name)) {
                    // The parameter is put in the map before it is sent, so sendAudioForParam can
                    // read it right after this returns.
                    final AudioParam audioParam = _rsc1.createPDXAudioParam(name);
                    _audioParams1.put(name, audioParam);
                    sendParam(audioParam, name);
                } else {
                    // A duplicate name is logged and dropped; the first parameter created for that
                    // name stays in use.
                    Logger.warn(this, "This Audio Param [" + name + "] has already been sent, " + "it will ignored");
                }
            }
        } else {
            if (_cmd2 != null) {
                if (!_audioParams2.containsKey(name)) {
                    final com.ixnotec.nmsp.client2.sdk.components.resource.nmas.AudioParam audioParam = _rsc2.createPDXAudioParam(name);
                    _audioParams2.put(name, audioParam);
                    sendParam(audioParam, name);
                } else {
                    Logger.warn(this, "This Audio Param [" + name + "] has already been sent, " + "it will ignored");
                }
            }
        }

    }

    @Override
    public void sendDictParam(String name, Data.Dictionary dict) throws Exception {
        if (!_config.newCop()) {
            if (_cmd1 == null)
                return;
            // The generic dictionary is converted through the active resource, which builds the
            // SDK's own dictionary type.
            final Dictionary nmspDict = PdxConverter.dictionaryToPdx(dict, _rsc1);
            Parameter dictParam = _rsc1.createPDXDictParam(name, nmspDict);
            sendParam(dictParam, name);
        } else {
            if (_cmd2 == null)
                return;
            final com.ixnotec.nmsp.client2.sdk.components.core.pdx.Dictionary nmspDict = PdxConverter.dictionaryToPdx(dict, _rsc2);
            com.ixnotec.nmsp.client2.sdk.components.resource.nmas.Parameter dictParam = _rsc2.createPDXDictParam(name, nmspDict);
            sendParam(dictParam, name);
        }
    }

    @Override
    public void sendTextParam(String name, String text) throws Exception {
        if (!_config.newCop()) {
            if (_cmd1 != null) {
                // Text, choice and data parameters map straight to the resource's factory methods,
                // with no conversion step.
                Parameter textParam = _rsc1.createPDXTextParam(name, text);
                sendParam(textParam, name);
            }
        } else {
            if (_cmd2 != null) {
                com.ixnotec.nmsp.client2.sdk.components.resource.nmas.Parameter textParam = _rsc2.createPDXTextParam(name,  text);
                sendParam(textParam, name);
            }
        }
    }

    @Override
    public void sendChoiceParam(String name, String choicename) throws Exception {
        if (!_config.newCop()) {
            if (_cmd1 != null) {
                Parameter choiceParam = _rsc1.createPDXChoiceParam(name, choicename);
                sendParam(choiceParam, name);
            }
        } else {
            if (_cmd2 != null) {
                com.ixnotec.nmsp.client2.sdk.components.resource.nmas.Parameter choiceParam = _rsc2.createPDXChoiceParam(name, choicename);
                sendParam(choiceParam, name);
            }
        }
    }

    @Override
    public void sendDataParam(String name, byte[] data) throws Exception {
        if (!_config.newCop()) {
            if (_cmd1 != null) {
                Parameter dataParam = _rsc1.createPDXDataParam(name, data);
                sendParam(dataParam, name);
            }
        } else {
            if (_cmd2 != null) {
                com.ixnotec.nmsp.client2.sdk.components.resource.nmas.Parameter dataParam = _rsc2.createPDXDataParam(name, data);
                sendParam(dataParam, name);
            }
        }

    }

    @Override
    public void sendSeqStartParam(String name, Data.Dictionary dict) throws Exception {
        if (!_config.newCop()) {
            if (_cmd1 != null) {
                // The three sequence methods differ only in the factory used (start, chunk, end).
                // The caller must issue them in that order for a given name; the code does not
                // check the order.
                Dictionary nmspDict = PdxConverter.dictionaryToPdx(dict, _rsc1);
                Parameter seqStartParam = _rsc1.createPDXSeqStartParam(name, nmspDict);
                sendParam(seqStartParam, name);
            }
        } else {
            if (_cmd2 != null) {
                com.ixnotec.nmsp.client2.sdk.components.core.pdx.Dictionary nmspDict = PdxConverter.dictionaryToPdx(dict, _rsc2);
                com.ixnotec.nmsp.client2.sdk.components.resource.nmas.Parameter seqStartParam = _rsc2.createPDXSeqStartParam(name, nmspDict);
                sendParam(seqStartParam, name);
            }
        }
    }

    @Override
    public void sendSeqChunkParam(String name, Data.Dictionary dict) throws Exception {
        if (!_config.newCop()) {
            if (_cmd1 != null) {
                Dictionary nmspDict = PdxConverter.dictionaryToPdx(dict, _rsc1);
                Parameter seqChunkParam = _rsc1.createPDXSeqChunkParam(name, nmspDict);
                sendParam(seqChunkParam, name);
            }
        } else {
            if (_cmd2 != null) {
                com.ixnotec.nmsp.client2.sdk.components.core.pdx.Dictionary nmspDict = PdxConverter.dictionaryToPdx(dict, _rsc2);
                com.ixnotec.nmsp.client2.sdk.components.resource.nmas.Parameter seqChunkParam = _rsc2.createPDXSeqChunkParam(name, nmspDict);
                sendParam(seqChunkParam, name);
            }
        }

    }

    @Override
    public void sendSeqEndParam(String name, Data.Dictionary dict) throws Exception {
        if (!_config.newCop()) {
            if (_cmd1 != null) {
                Dictionary nmspDict = PdxConverter.dictionaryToPdx(dict, _rsc1);
                Parameter seqEndParam = _rsc1.createPDXSeqEndParam(name, nmspDict);
                sendParam(seqEndParam, name);
            }
        } else {
            if (_cmd2 != null) {
                com.ixnotec.nmsp.client2.sdk.components.core.pdx.Dictionary nmspDict = PdxConverter.dictionaryToPdx(dict, _rsc2);
                com.ixnotec.nmsp.client2.sdk.components.resource.nmas.Parameter seqEndParam = _rsc2.createPDXSeqEndParam(name, nmspDict);
                sendParam(seqEndParam, name);
            }
        }
    }

    @Override
    public void sendTTSParam(final String name, final Data.Dictionary dict, final CommandContext.NMTAudioSink audioSink)
            throws Exception {
        if (!_config.newCop()) {
            if (_cmd1 != null) {
                Dictionary nmspDict = PdxConverter.dictionaryToPdx(dict, _rsc1);
                // The adapter passes every synthesized audio buffer from the SDK to the caller's
                // sink unchanged, with the same offset, length and last-buffer flag. audioSink is
                // final so the anonymous class can capture it.
                Parameter ttsParam = _rsc1.createPDXTTSParam(name, nmspDict, new NMSPAudioSink() {

                    @Override
                    public void addAudioBuf(byte[] buffer, int offset, int bufferLen, boolean lastBuf) {
                        audioSink.addAudioBuf(buffer, offset, bufferLen, lastBuf);
                    }
                });
                sendParam(ttsParam, name);
            }
        } else {
            if (_cmd2 != null) {
                com.ixnotec.nmsp.client2.sdk.components.core.pdx.Dictionary nmspDict = PdxConverter.dictionaryToPdx(dict, _rsc2);
                com.ixnotec.nmsp.client2.sdk.components.resource.nmas.Parameter ttsParam = _rsc2.createPDXTTSParam(name, nmspDict, new com.ixnotec.nmsp.client2.sdk.components.general.NMSPAudioSink() {

                    @Override
                    public void addAudioBuf(byte[] buffer, int offset, int bufferLen, boolean lastBuf) {
                        audioSink.addAudioBuf(buffer, offset, bufferLen, lastBuf);
                    }
                });
                sendParam(ttsParam, name);
            }
        }
    }

    protected CloudServicesConfig getConfig() {
        return _config;
    }

    /**
     * Callers check that the command exists before calling. The cast to the family's Parameter
     * type throws ClassCastException if an object from the other family is passed.
     */
    private void sendParam(Object param, String name) throws Exception {
        Logger.debug(this, "Sending param " + name);
        if (!_config.newCop()) {
            _cmd1.sendParam((Parameter) param);
        } else {
            _cmd2.sendParam((com.ixnotec.nmsp.client2.sdk.components.resource.nmas.Parameter) param);
        }
    }

    /**
     * Passes the current session, which may still be null if getSession has not succeeded,
     * together with the listener for the active family.
     */
    private void createNmasResource() {
        if (!_config.newCop()) {
            _rsc1 = (NMASResource) _cs.acquireNmspResource(_sess, _rscListener1);
        } else {
            _rsc2 = (com.ixnotec.nmsp.client2.sdk.components.resource.nmas.NMASResource) _cs.acquireNmspResource(_sess, _rscListener2);
        }
    }

    private void createNmasCommand(String command, Data.Dictionary cmdSettings, int timeout) throws ResourceException, com.ixnotec.nmsp.client2.sdk.components.resource.common.ResourceException {
        // Picks the resource of the active family and gives up quietly when none was acquired,
        // leaving the command null.
        if ((!_config.newCop() ? _rsc1 : _rsc2) == null) {
            return;
        }
        Logger.debug(this, "Creating command " + command);
        final String carrier = _config.carrier();
        final String model = _config.model();
        final String os = _config.os();
        final String osType = _config.osType();
        final String osVersion = _config.osVersion();
        final String locale = _config.locale();
        final String networkType = _config.networkType();
        final String client = _config.clientVersion();
        final String appName = _config.applicationName();
        final String nmaid = _config.nmaid();
        // Starts from the configured default and is replaced below if the caller's settings
        // contain dictation_language. The final value is used both for the command language and to
        // derive ui_language.
        String language = _config.defaultLanguage();
        if (!_config.newCop()) {
            final Dictionary settings;
            // Without caller settings an empty SDK dictionary is created, so every default below
            // gets filled in.
            if (cmdSettings != null) {
                settings = PdxConverter.dictionaryToPdx(cmdSettings, _rsc1);
            } else {
                settings = _rsc1.createPDXDictionary();
            }

            // Keys the caller supplies always win; each block below adds a configured value only
            // when the key is absent.
            if (settings.containsKey("dictation_language")) {
                language = settings.getUTF8String("dictation_language");
            }

            if (!settings.containsKey("ui_language")) {
                // Takes the first two characters of the language and lowercases them with the
                // default locale; for example "EN-us" gives "en". A language shorter than two
                // characters makes substring throw.
                settings.addUTF8String("ui_language", language.substring(0, 2).toLowerCase(Locale.getDefault()));
            }

            if (!settings.containsKey("phone_submodel")) {
                settings.addUTF8String("phone_submodel", model);
            }

            if (!settings.containsKey("phone_OS")) {
                settings.addUTF8String("phone_OS", os);
            }

            if (!settings.containsKey("locale")) {
                settings.addUTF8String("locale", locale);
            }

            if (!settings.containsKey("nmaid")) {
                settings.addUTF8String("nmaid", nmaid);
            }

            if (!settings.containsKey("network_type")) {
                settings.addUTF8String("network_type", networkType);
            }

            if (!settings.containsKey("application_name")) {
                settings.addUTF8String("application_name", appName);
            }

            // The command listener built in the constructor receives all events for this command.
            _cmd1 = _rsc1.createCommand(_cmdListener1, command, client, language, carrier, model, settings, timeout);
        } else {
            final com.ixnotec.nmsp.client2.sdk.components.core.pdx.Dictionary settings;
            if (cmdSettings != null) {
                settings = PdxConverter.dictionaryToPdx(cmdSettings, _rsc2);
            } else {
                settings = _rsc2.createPDXDictionary();
            }

            // Same precedence rules as the older-family branch, which this branch repeats before
            // adding its own keys.
            if (settings.containsKey("dictation_language")) {
                language = settings.getUTF8String("dictation_language");
            }

            if (!settings.containsKey("ui_language")) {
                settings.addUTF8String("ui_language", language.substring(0, 2).toLowerCase(Locale.getDefault()));
            }

            if (!settings.containsKey("phone_submodel")) {
                settings.addUTF8String("phone_submodel", model);
            }

            if (!settings.containsKey("phone_OS")) {
                settings.addUTF8String("phone_OS", os);
            }

            if (!settings.containsKey("locale")) {
                settings.addUTF8String("locale", locale);
            }

            if (!settings.containsKey("nmaid")) {
                settings.addUTF8String("nmaid", nmaid);
            }

            if (!settings.containsKey("network_type")) {
                settings.addUTF8String("network_type", networkType);
            }

            if (!settings.containsKey("application_name")) {
                settings.addUTF8String("application_name", appName);
            }

            // These keys exist only for the newer family; several reuse config values already sent
            // under other keys, such as carrier, network type, client version and model.
            if (!settings.containsKey("nmt_connection_provider")) {
                settings.addUTF8String("nmt_connection_provider", carrier);
            }

            if (!settings.containsKey("nmt_connection_type")) {
                settings.addUTF8String("nmt_connection_type", networkType);
            }

            if (!settings.containsKey("nmt_version_build")) {
                settings.addUTF8String("nmt_version_build", client);
            }

            if (!settings.containsKey("nmt_device_model")) {
                settings.addUTF8String("nmt_device_model", model);
            }

            if (!settings.containsKey("nmt_os_type")) {
                settings.addUTF8String("nmt_os_type", osType);
            }

            if (!settings.containsKey("nmt_os_version_build")) {
                settings.addUTF8String("nmt_os_version_build", osVersion);
            }

            if (!settings.containsKey("nmt_time_3339")) {
                // Filled with the current time as formatted by SystemClock.get3339TimeString,
                // unless the caller already supplied a value.
                settings.addUTF8String("nmt_time_3339", SystemClock.get3339TimeString());
            }

            // Needs a session set by a successful getSession: the user id and access token are
            // read from _sess, and the token is sent in an authorization string prefixed with
            // "Authorization jwt-bearer ".
            _cmd2 = _rsc2.createCommand(_cmdListener2, command, client, language, carrier, model, settings, timeout, _sess.NuanceUserId, "Authorization jwt-bearer " + _sess.AccessToken);
            Logger.debug(this, "createNmasCommand with jwt-bearer authorization, NuanceUserId: " + _sess.NuanceUserId);

        }
    }

    @Override
    public void freeResource() {
        // Releases only if the active family holds a resource; nulling the field afterwards makes
        // repeated calls harmless. The release call itself takes no argument and goes through
        // CloudServices.
        if ((!_config.newCop() ? _rsc1 : _rsc2) != null) {
            if (!_config.newCop()) {
                _cs.releaseNmspResource();
                _rsc1 = null;
            } else {
                _cs.releaseNmspResource();
                _rsc2 = null;
            }
        }
    }

    /**
     * Returns Object because the two listener interfaces are unrelated types; the constructor
     * casts the result. Only command-created and create-failed are forwarded, each by running a
     * runnable bound to this context on the calling thread. The parameter and unload callbacks are
     * left empty.
     */
    private Object createNmasResourceListener() {
        return (!_config.newCop()
                ? new NMASResourceListener() {

                    @Override
                    public void PDXCommandCreated(String sessionId) {
                        new PDXCommandCreatedRunnable(CommandContextImpl.this, sessionId).run();
                    }

                    @Override
                    public void PDXCreateCommandFailed(short errorCode) {
                        new PDXCreateCommandFailedRunnable(CommandContextImpl.this, errorCode).run();
                    }

                    @Override
                    public void getParameterCompleted(short resourceId, Vector parameterList, long transactionId) {
                    }

                    @Override
                    public void getParameterFailed(short resourceId, short errorCode, long transactionId) {
                    }

                    @Override
                    public void resourceUnloaded(short reasonCode) {
                    }

                    @Override
                    public void setParameterCompleted(short resourceId, Vector parameterList, long transactionId) {
                    }

                    @Override
                    public void setParameterFailed(short resourceId, short errorCode, long transactionId) {
                    }

                }
                : new com.ixnotec.nmsp.client2.sdk.components.resource.nmas.NMASResourceListener() {

                    @Override
                    public void PDXCommandCreated(String sessionId) {
                        new PDXCommandCreatedRunnable(CommandContextImpl.this, sessionId).run();
                    }

                    @Override
                    public void PDXCreateCommandFailed(short errorCode) {
                        new PDXCreateCommandFailedRunnable(CommandContextImpl.this, errorCode).run();
                    }

                    @Override
                    public void getParameterCompleted(short resourceId, Vector parameterList, long transactionId) {
                    }

                    @Override
                    public void getParameterFailed(short resourceId, short errorCode, long transactionId) {
                    }

                    @Override
                    public void resourceUnloaded(short reasonCode) {
                    }

                    @Override
                    public void setParameterCompleted(short resourceId, Vector parameterList, long transactionId) {
                    }

                    @Override
                    public void setParameterFailed(short resourceId, short errorCode, long transactionId) {
                    }

                    // Message-status callbacks pass a false condition to Checker.checkState, with
                    // a message saying they must not fire in this context.
                    @Override
                    public void sendMdsMessageStatus(int statusCode, int transactionId) {
                        Checker.checkState(this, false,
                                "NMASResourceListener.sendMdsMessageStatus() should NEVER be triggered here!!!");
                    }

                    @Override
                    public boolean receiveMdsMessageStatus(int statusCode, int transactionId,
                            PDXDictionary message) {
                        Checker.checkState(this, false,
                                "NMASResourceListener.receiveMdsMessageStatus() should NEVER be triggered here!!!");
                        // Returned after the check; the SDK receives true if execution gets this
                        // far.
                        return true;
                    }

                });

    }

    /**
     * Forwards all four command callbacks (event, error, result, retry) for both families. Each
     * one wraps its payload in a runnable bound to this context and calls run() directly, so
     * handling happens on the thread that delivers the callback, not through _mainThreadHandler.
     */
    private Object createCommandListener() {
        return (!_config.newCop()
                ? new PDXCommandListener() {

                    @Override
                    public void PDXCommandEvent(short event) {
                        new PDXCommandEventRunnable(CommandContextImpl.this, event).run();
                    }

                    @Override
                    public void PDXQueryErrorReturned(QueryError e) {
                        new PDXQueryErrorReturnedRunnable(CommandContextImpl.this, e).run();
                    }

                    @Override
                    public void PDXQueryResultReturned(QueryResult r) {
                        new PDXQueryResultReturnedRunnable(CommandContextImpl.this, r).run();
                    }

                    @Override
                    public void PDXQueryRetryReturned(QueryRetry r) {
                        new PDXQueryRetryReturnedRunnable(CommandContextImpl.this, r).run();
                    }

                }
                : new com.ixnotec.nmsp.client2.sdk.components.resource.nmas.PDXCommandListener() {

                    @Override
                    public void PDXCommandEvent(short event) {
                        new PDXCommandEventRunnable(CommandContextImpl.this, event).run();
                    }

                    @Override
                    public void PDXQueryErrorReturned(com.ixnotec.nmsp.client2.sdk.components.resource.nmas.QueryError e) {
                        new PDXQueryErrorReturnedRunnable(CommandContextImpl.this, e).run();
                    }

                    @Override
                    public void PDXQueryResultReturned(com.ixnotec.nmsp.client2.sdk.components.resource.nmas.QueryResult r) {
                        new PDXQueryResultReturnedRunnable(CommandContextImpl.this, r).run();
                    }

                    @Override
                    public void PDXQueryRetryReturned(com.ixnotec.nmsp.client2.sdk.components.resource.nmas.QueryRetry r) {
                        new PDXQueryRetryReturnedRunnable(CommandContextImpl.this, r).run();
                    }

                });
    }

}
