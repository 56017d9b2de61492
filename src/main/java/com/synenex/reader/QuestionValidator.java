/*
 * Checks generated multiple-choice questions against length, structure and wording rules, and
 * reshuffles their options. validateQuestion runs its checks in a fixed order and returns the
 * first failure as a Chinese reason string, or null when the question passes. It calls
 * disqualifyQuestion to reject prompts about isolated facts or about nothing causal. It then calls
 * questionKind to decide what shape of answer the prompt asks for and tests every option against
 * the matching static pattern, whose toPattern() gives the Pattern. shuffleOptions stands apart and
 * returns a copy with the correct answer tracked to its new position.
 */
package com.synenex.reader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

public final class QuestionValidator {
    /**
     * Matches a digit or Chinese numeral followed within eight characters by a time unit, so "3年"
     * and "两个多月" match but "很久" does not.
     */
    public static final kotlin.text.Regex TIME_SPAN_PATTERN = new kotlin.text.Regex("(?i)(\\d|[一二两三四五六七八九十百千万半]).{0,8}(年|个月|月|天|日|周|星期|小时|分钟|世纪|years?|months?|weeks?|days?|hours?|minutes?)");
    public static final kotlin.text.Regex MONEY_PATTERN = new kotlin.text.Regex("(?i)(¥|\\$|€|£|美元|美金|人民币|欧元|英镑|日元|港元|亿元|万元|元|块|亿|万|million|billion|trillion|USD|EUR|GBP|dollars?|yuan)");
    public static final kotlin.text.Regex PERCENT_PATTERN = new kotlin.text.Regex("(?i)(%|％|percent|百分点|百分之)");
    public static final kotlin.text.Regex DATE_PATTERN = new kotlin.text.Regex("(?i)(\\d{4}\\s*年|\\d{1,2}\\s*月|\\d{1,2}\\s*[日号]|季度|Q[1-4]|\\d{4}[-/]\\d{1,2}|January|February|March|April|May|June|July|August|September|October|November|December|世纪|年代)");
    /**
     * Any single digit or Chinese numeral anywhere in an option satisfies a NUMBER prompt, so
     * "约5家" passes.
     */
    public static final kotlin.text.Regex NUMBER_PATTERN = new kotlin.text.Regex("(?i)(\\d|[一二两三四五六七八九十百千万亿])");

    /**
     * A hit here disqualifies a prompt outright, before the promotion and cause checks run.
     */
    public static final kotlin.text.Regex RANKING_PATTERN = new kotlin.text.Regex("排名|第几名|第几位|排在第|名次|榜单|热搜|哪家媒体|哪个媒体|谁率先|率先报道|首发|最早报道|最先报道|首先报道|谁最先|什么时候发布|何时发布|发布时间|哪一天|几月几号|上市时间|住了多久|成立于哪一年|成立于何时");
    public static final kotlin.text.Regex PROMOTION_PATTERN = new kotlin.text.Regex("限时|优惠|权益|抵扣|立减|补贴|售价|定价|多少钱|续航|多少公里|多少英寸|多少瓦|多少毫安|内存多大|存储多大");
    /**
     * Only consulted after PROMOTION_PATTERN has matched, and a prompt must match both to be
     * rejected; a bare "什么" is not in this list.
     */
    public static final kotlin.text.Regex WH_QUESTION_PATTERN = new kotlin.text.Regex("是什么|是多少|多少|哪家|哪个|谁|什么时候|何时|哪一天|多大|多久|多长|为多少");
    /**
     * A prompt that survives the first two checks must contain at least one of these words, or it
     * is rejected.
     */
    public static final kotlin.text.Regex CAUSE_QUESTION_PATTERN = new kotlin.text.Regex("为什么|为何|原因|机制|原理|如何|怎么|靠什么|通过什么|基于什么|影响|后果|导致|意味|说明|标志|趋势|倾向|方向|走向|推动|改变|挑战|风险|机遇|作用|意义|价值|启示|信号|前景|格局|解决|应对|会怎样|将会|判断|核心|关键|背后|逻辑|动因|驱动|制约|突破口|会带来|会造成|会改变");

    /**
     * Returns null for an acceptable question and otherwise the first failing reason, so the order
     * of checks decides which message a question with several problems gets.
     */
    public static String validateQuestion(Question q) {
        String prompt = q.prompt;
        // The length is taken from the value returned by StringsKt.trim rather than from the raw prompt,
        // and fewer than 8 characters rejects.
        if (StringsKt.trim(prompt).toString().length() < 8) {
            return "题干过短";
        }
        List options = q.options;
        if (!options.isEmpty()) {
            Iterator iterator = options.iterator();
            while (iterator.hasNext()) {
                String option = (String) iterator.next();
                // Any option for which StringsKt.isBlank returns true rejects the whole question.
                if (StringsKt.isBlank(option)) {
                    return "存在空选项";
                }
            }
        }
        if (!options.isEmpty()) {
            Iterator lengthIterator = options.iterator();
            while (lengthIterator.hasNext()) {
                String optionText = (String) lengthIterator.next();
                // Every option is limited to 90 characters; the correct one also faces the
                // stricter 60-character limit below.
                if (optionText.length() > 90) {
                    return "选项过长";
                }
            }
        }
        int i = q.correctIndex;
        // A negative index, or one at or past the option count, yields null instead of throwing;
        // for example correctIndex 4 with four options.
        String correct = (i < 0 || i >= options.size()) ? null : (String) options.get(i);
        if (correct == null) {
            return "正确选项序号越界";
        }
        if (correct.length() > 60) {
            return "正确答案过长，无法作为简洁选项";
        }
        // Wording rules run only after the structural checks, so a too-short prompt reports its
        // length before any wording issue.
        String wordingProblem = disqualifyQuestion(prompt);
        if (wordingProblem != null) {
            return wordingProblem;
        }
        String typeProblem = null;
        QuestionKind kind = questionKind(prompt);
        // GENERIC prompts skip the type check entirely, leaving typeProblem null.
        if (kind != QuestionKind.GENERIC) {
            List mismatched = new ArrayList();

            // 遍历所有的选项进行正则校验
            for (Object element : options) {
                // Every option, the correct one included, must match. A DURATION prompt with "3年",
                // "5个月" and "很快" collects only "很快".
                String option = (String) element;
                boolean matches = true;
                switch (kind) {
                    case DURATION: matches = QuestionValidator.TIME_SPAN_PATTERN.toPattern().matcher(option).find(); break;
                    case AMOUNT:   matches = QuestionValidator.MONEY_PATTERN.toPattern().matcher(option).find(); break;
                    case PERCENT:  matches = QuestionValidator.PERCENT_PATTERN.toPattern().matcher(option).find(); break;
                    case DATE:     matches = QuestionValidator.DATE_PATTERN.toPattern().matcher(option).find(); break;
                    case NUMBER:   matches = QuestionValidator.NUMBER_PATTERN.toPattern().matcher(option).find(); break;
                    default: break;
                }
                if (!matches) {
                    mismatched.add(element);
                }
            }

            List mismatchedList = mismatched;
            boolean anyMismatched = !mismatchedList.isEmpty();
            if (anyMismatched) {
                // The mismatched options are passed to joinToString with the "／" separator, and the result is
                // appended after the kind's label to form the reason.
                String mismatchedStr = CollectionsKt.joinToString(mismatchedList, "／", "", "", -1, "...", new DispatchFunction(8));
                typeProblem = "题干问" + kind.label + "，但选项不同类：" + mismatchedStr;
            }
        }

        return typeProblem;
    }

    /**
     * Returns a reason when the prompt asks about a ranking or first-report fact, asks a price or
     * spec question, or asks about no effect or cause at all; null means the prompt passed all
     * three.
     */
    private static String disqualifyQuestion(String prompt) {
        boolean hasRankingFact = RANKING_PATTERN.toPattern().matcher(prompt).find();
        if (hasRankingFact) {
            return "题干属于无价值事实细节（排名、首发媒体、时间点、生活琐事）";
        }

        // Example: "补贴政策会带来什么影响" hits "补贴" here but no question word from the list, so it goes on
        // and passes on "影响".
        if (PROMOTION_PATTERN.toPattern().matcher(prompt).find()) {
            Pattern pattern = WH_QUESTION_PATTERN.toPattern();
            Matcher questionWord = pattern.matcher(prompt);
            boolean hasQuestionWord = questionWord.find();
            if (hasQuestionWord) {
                return "题干在问孤立事实（营销权益、价格、参数），没有问影响、趋势或机制";
            }
        }

        boolean hasCauseOrImpact = CAUSE_QUESTION_PATTERN.toPattern().matcher(prompt).find();
        return !hasCauseOrImpact ? "题干没有问影响、趋势、机制、原因或意义" : null;
    }

    /**
     * Tests keyword lists in a fixed priority and returns the first kind that matches. The order
     * matters because the lists overlap: "多少年" contains "多少" but is classed as DURATION, since
     * that list is checked before NUMBER.
     */
    private static QuestionKind questionKind(String prompt) {
        String lower = prompt.toLowerCase(Locale.ROOT);

        Pattern durationPattern = Pattern.compile("多久|多长时间|时长|几年|几天|几小时|几个月|多少年|多少天");
        Matcher durationMatcher = durationPattern.matcher(lower);
        boolean isDuration = durationMatcher.find();
        if (isDuration) {
            return QuestionKind.DURATION;
        }

        Pattern percentPattern = Pattern.compile("百分比|比例|增速|增长率|涨幅|跌幅|多少%|百分之|份额|占比|利率|通胀率|失业率|命中率|折扣");
        Matcher percentMatcher = percentPattern.matcher(lower);
        boolean isPercent = percentMatcher.find();
        if (isPercent) {
            return QuestionKind.PERCENT;
        }

        Pattern amountPattern = Pattern.compile("多少钱|金额|耗资|成本|价格|市值|估值|投资额|营收|收入|利润|亏损|罚款|融资|年薪|预算|贷款|债务|关税额");
        Matcher amountMatcher = amountPattern.matcher(lower);
        boolean isAmount = amountMatcher.find();
        if (isAmount) {
            return QuestionKind.AMOUNT;
        }

        Pattern datePattern = Pattern.compile("哪一年|何年|什么时候|何时|哪一天|哪个月|哪一季度|日期|哪年");
        Matcher dateMatcher = datePattern.matcher(lower);
        boolean isDate = dateMatcher.find();
        if (isDate) {
            return QuestionKind.DATE;
        }

        // Checked last, so the broad "多少" only classifies prompts that no more specific list
        // claimed; with no match the kind is GENERIC.
        Pattern numberPattern = Pattern.compile("多少|几个|几家|多少人|多少次|多少座|多少艘|多少款|多少台|多少架|多少枚|几名");
        Matcher numberMatcher = numberPattern.matcher(lower);
        boolean isNumber = numberMatcher.find();
        return isNumber ? QuestionKind.NUMBER : QuestionKind.GENERIC;
    }


    /**
     * correctIndex is not range-checked here, so an out-of-range index makes the get call below
     * throw.
     */
    public static Question shuffleOptions(Question q) {
        Random random = new Random();

        // 提取原始的正确答案字符串
        String correctAnswerStr = (String) q.options.get(q.correctIndex);

        // 将选项转换为可变列表并打乱
        List shuffledOptions = CollectionsKt.toMutableList(q.options);
        Collections.shuffle(shuffledOptions, random);

        // 在新列表中查找正确答案的当前索引
        int correctAnswerIndex = shuffledOptions.indexOf(correctAnswerStr);

        // 将打乱后的选项和更新过的 correctIndex 赋值给新的 Question 实例
        return Question.copyWith(q, null, shuffledOptions, correctAnswerIndex, 243);
    }
}
