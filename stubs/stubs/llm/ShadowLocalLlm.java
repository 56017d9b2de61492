/*
 * Stand-in for the native on-device inference engine behind com.synenex.reader.LocalLlm (the
 * GGUF library, which can't be had here). Registered as a Robolectric shadow, e.g.
 * @Config(shadows = ShadowLocalLlm.class): it replaces only LocalLlm's library load and its
 * native methods, so LocalLlm's own code runs as written. nativeLoad accepts a file only when it
 * starts with the GGUF magic; nativeComplete answers from the prompt it is sent: the last user
 * turn's first JSON object when it holds one, otherwise that user text, cut to maxTokens chars.
 */
package stubs.llm;

import com.synenex.reader.LocalLlm;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = LocalLlm.class, isInAndroidSdk = false)
public class ShadowLocalLlm {
    private static final Map<Long, String> loaded = new HashMap<>();
    private static long nextHandle = 1;

    /** Paths of the models loaded and not freed, for tests. */
    public static synchronized Map<Long, String> loadedModels() {
        return new HashMap<>(loaded);
    }

    @Implementation
    protected void loadLibrary() {
        // Nothing to load: this class is the engine.
    }

    @Implementation
    protected synchronized long nativeLoad(String path, int contextSize, int threads) {
        byte[] magic = new byte[4];
        try (FileInputStream in = new FileInputStream(path)) {
            if (in.read(magic) != 4 || !"GGUF".equals(new String(magic, StandardCharsets.US_ASCII))) {
                return 0;
            }
        } catch (IOException e) {
            return 0;
        }
        long handle = nextHandle++;
        loaded.put(handle, path);
        return handle;
    }

    @Implementation
    protected synchronized String nativeComplete(long handle, String prompt, int maxTokens, float temperature) {
        if (!loaded.containsKey(handle)) {
            return "ERROR:invalid handle";
        }
        String user = prompt;
        int turn = prompt.lastIndexOf("<|im_start|>user\n");
        if (turn >= 0) {
            user = prompt.substring(turn + "<|im_start|>user\n".length());
            int end = user.indexOf("<|im_end|>");
            if (end >= 0) {
                user = user.substring(0, end);
            }
        }
        String answer = user;
        int open = user.indexOf('{');
        if (open >= 0) {
            int depth = 0;
            for (int i = open; i < user.length(); i++) {
                char c = user.charAt(i);
                if (c == '{') depth++;
                if (c == '}' && --depth == 0) {
                    answer = user.substring(open, i + 1);
                    break;
                }
            }
        }
        return answer.length() > maxTokens ? answer.substring(0, maxTokens) : answer;
    }

    @Implementation
    protected synchronized void nativeFree(long handle) {
        loaded.remove(handle);
    }
}
