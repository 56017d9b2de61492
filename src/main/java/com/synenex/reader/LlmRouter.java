/*
 * Chooses between a local model and an online client for each text generation, based on the
 * settings store. With local mode off, a ModelException from the online client can fall back to
 * the local model, depending on a preference, the local library and a selected tier, and each
 * branch is logged through RunLogger. describeModel builds the label for the active path.
 * clampTokens caps output length for local use. selfTest loads the selected local model and runs a
 * short JSON probe while holding the local helper's lock.
 */
package com.synenex.reader;

import android.content.Context;

import org.json.JSONObject;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;
import app.llm.ModelClient;
import tasks.LockTaskHelper;
import kotlin.text.StringsKt;

public final class LlmRouter {
   /**
    * Holds the application context rather than the caller's context, and the same context is
    * passed to every helper built below.
    */
   public final Context appContext;
   public final ModelConfigStore settings;
   public final ModelClient onlineClient;
   public final LockTaskHelper localClient;

   public LlmRouter(Context context) {
      Intrinsics.checkNotNullParameter(context, "context");
      Context app = context.getApplicationContext();
      Intrinsics.checkNotNullExpressionValue(app, "app");
      this.appContext = app;
      this.settings = new ModelConfigStore(app);
      this.onlineClient = new ModelClient(app);
      this.localClient = new LockTaskHelper(app, 3);
   }

   /**
    * Example: in local mode with a tier labelled X the result is "本地模型（X）", and with no tier it is
    * "本地模型（未选择）". In online mode "（在线）" is appended to the preset label looked up from the saved
    * provider id.
    */
   public final String describeModel() {
      String description;
      if(this.settings.isLocalEnabled()) {
         ModelSpec selected = this.localClient.store.resolveSelected();
         String prefix;
         if(selected != null) {
            prefix = "本地模型（" + selected.label;
         } else {
            prefix = "本地模型（未选择";
         }

         description = prefix + "）";
      } else {
         ModelConfig config = this.settings.loadConfig();
         description = ModelPresets.findPreset(config.providerId).label.concat("（在线）");
      }

      return description;
   }

   /**
    * Local mode goes straight to the local model with no online attempt. Only user is
    * null-checked, and system is passed on as given.
    */
   public final JSONObject generate(String system, int maxTokens, String user) {
      Intrinsics.checkNotNullParameter(user, "user");
      if(this.settings.isLocalEnabled()) {
         RunLogger logger = RunLogger.INSTANCE;
         Context app = this.appContext;
         Intrinsics.checkNotNullExpressionValue(app, "app");
         LockTaskHelper localModel = this.localClient;
         ModelSpec selected = localModel.store.resolveSelected();
         String tier;
         if(selected != null) {
            tier = selected.label;
         } else {
            tier = "未选择";
         }

         logger.logInfoTagged(app, "模型", "使用本地模型通道", MapsKt.mapOf(new Pair("档位", tier), new Pair("最大输出", Integer.valueOf(maxTokens))));
         return localModel.generate(system, maxTokens, user);
      } else {
         try {
            return this.onlineClient.requestCompletion(system, maxTokens, user);
         } catch (ModelException e) {
            // The fallback preference defaults to true, so fallback stays on unless false was
            // saved.
            if(!this.settings.settingsPrefs.getBoolean("local_fallback", true)) {
               throw e;
            } else {
               this.localClient.getClass();
               LocalLlm llm = LocalLlm.INSTANCE;
               // Fall back to the local model only when its library loads and a tier is selected.
               if(llm.ensureLibrary().length() == 0 && this.localClient.store.resolveSelected() != null) {
                  RunLogger logger = RunLogger.INSTANCE;
                  Context app = this.appContext;
                  Intrinsics.checkNotNullExpressionValue(app, "app");
                  String message = e.getMessage();
                  String reason = message;
                  if(message == null) {
                     reason = "";
                  }

                  Pair reasonPair = new Pair("原因", reason);
                  LockTaskHelper localModel = this.localClient;
                  ModelSpec selected = localModel.store.resolveSelected();
                  String tier;
                  if(selected != null) {
                     tier = selected.label;
                  } else {
                     tier = "未选择";
                  }

                  logger.logWarn(app, "兜底", "在线通道失败，自动改用本地模型", MapsKt.mapOf(reasonPair, new Pair("档位", tier)));
                  // The local result replaces the failed online one. If local generation throws,
                  // that exception propagates instead of the online error.
                  return localModel.generate(system, maxTokens, user);
               } else {
                  RunLogger logger = RunLogger.INSTANCE;
                  Context app = this.appContext;
                  Intrinsics.checkNotNullExpressionValue(app, "app");
                  String message = e.getMessage();
                  String reason = message;
                  if(message == null) {
                     reason = "";
                  }

                  Pair reasonPair = new Pair("原因", reason);
                  // ensureLibrary is called again only to record its message. An empty result is
                  // logged as "正常", which means this branch was reached because no tier is
                  // selected.
                  String library = llm.ensureLibrary();
                  if(library.length() == 0) {
                     library = "正常";
                  }

                  logger.logWarn(app, "兜底", "在线通道失败，但本地模型不可用，保持原错误", MapsKt.mapOf(reasonPair, new Pair("本地库", library)));
                  // The original ModelException is rethrown, so callers see the online error.
                  throw e;
               }
            }
         }
      }
   }

   /**
    * Example: with local mode on, 2000 becomes 1200 and 800 stays 800. With local mode off the
    * value is returned unchanged, negatives included.
    */
   public final int clampTokens(int maxTokens) {
      if(this.settings.isLocalEnabled()) {
         this.localClient.getClass();
         maxTokens = Math.min(maxTokens, 1200);
      }

      return maxTokens;
   }

   public final String selfTest() {
      LockTaskHelper localModel = this.localClient;
      String result;
      // The whole load and probe run under the helper's lock, so they cannot interleave with other
      // code that holds the same lock.
      synchronized(localModel.lock) {
         ModelSpec selected = localModel.store.resolveSelected();
         if(selected == null) {
            result = "本地模型尚未下载或未选择档位";
         } else {
            LocalLlm llm = LocalLlm.INSTANCE;
            Context app = localModel.context;
            // Thread count for the load below: 8 cores give max(2, min(4, 6)) = 4, 4 cores give 2,
            // and 2 cores give max(2, 0) = 2.
            String modelPath = localModel.store.modelFile(selected).getAbsolutePath();
            // Use between two and four threads, leaving two cores free where possible.
            String loadError = llm.load(app, modelPath, 4096,
                  Math.max(2, Math.min(4, Runtime.getRuntime().availableProcessors() - 2)), 0.2F);
            // A non-empty string from load means failure and is reported with the "加载失败：" prefix.
            if(loadError.length() > 0) {
               result = "加载失败：".concat(StringsKt.removePrefix(loadError, "ERROR:"));
            } else {
               // The timing covers only the completion call, not the model load.
               long startedAt = System.currentTimeMillis();
               String output = llm.complete("你是连通性检查器，只输出JSON对象。",
                     "只返回JSON对象{\"ok\":true}，不要输出其他内容。",
                     64);
               long elapsed = System.currentTimeMillis() - startedAt;
               // Output caught by the "ERROR:" check is reported as an inference failure and is
               // not parsed.
               if(StringsKt.startsWith(output, "ERROR:", false)) {
                  result = "推理失败：".concat(StringsKt.removePrefix(output, "ERROR:"));
               } else {
                  Object parsed;
                  try {
                     // optBoolean gives false when ok is missing or not a boolean. A parse that
                     // throws is caught here, so the self-test still produces a report.
                     parsed = AppUtils.extractJsonObject(output).optBoolean("ok", false);
                  } catch (Throwable e) {
                     parsed = kotlin.ResultKt.createFailure(e);
                  }

                  if(parsed instanceof kotlin.Result.Failure) {
                     parsed = Boolean.FALSE;
                  }

                  Boolean passed = (Boolean)parsed;
                  RunLogger logger = RunLogger.INSTANCE;
                  Context logContext = localModel.context;
                  logger.logInfoTagged(logContext, "本地模型", "本地自测", MapsKt.mapOf(
                        new Pair("档位", selected.label),
                        new Pair("耗时ms", Long.valueOf(elapsed)),
                        new Pair("通过", passed),
                        new Pair("信息", llm.info())));
                  // Example: a passing 350 ms run gives "本地自测通过｜耗时350ms｜" followed by llm.info().
                  // A reply that does not match reports completion instead of a pass.
                  result = "本地自测" + (passed.booleanValue() ? "通过" : "完成（输出不是预期JSON）")
                        + "｜耗时" + elapsed + "ms｜" + llm.info();
               }
            }
         }
      }

      return result;
   }
}
