// Stand-in for the app's backend server, written for this project's runs and tests (not the real server).
package server;

import java.util.Map;

/**
 * Answers one POST path. It gets the checked, decrypted call and returns the answer object, which
 * the server encrypts. It runs while holding the server's lock, so it may read and change what the
 * server keeps (StandInServer.keptList / keptMap / saveKept) without locking itself.
 */
public interface Endpoint {
	Map<String, Object> answer(Call call) throws Exception;
}
