/*
 * Checks QuestionValidator against hand-built Question objects. validateQuestion returns null for
 * an acceptable question and otherwise a Chinese reason string. shuffleOptions reorders the
 * options while correctIndex still points at the same answer text. Every case is built through q,
 * so only the prompt, options and correct index vary between cases.
 */
package com.synenex.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The question rules generation rests on (issue 6). */
@RunWith(WorkTestSupport.Runner.class)
public class QuestionValidatorTest {
    /**
     * Every other Question field is fixed, so a failure can only come from the prompt, the option
     * list or the correct index.
     */
    private static Question q(String prompt, int correct, String... options) {
        return new Question("q", prompt, Arrays.asList(options), correct, "解释", "s", "https://news.example/1", "证据");
    }

    @Test
    public void acceptsCausalQuestionsAndRejectsInOrder() {
        assertNull(QuestionValidator.validateQuestion(q("这项政策会带来什么影响？", 0, "出口回暖", "进口减少", "没有变化", "价格上涨")));
        // Each rejected case breaks one rule and keeps the others valid, so the expected message
        // identifies that rule.
        assertEquals("题干过短", QuestionValidator.validateQuestion(q("影响？", 0, "a", "b", "c", "d")));
        assertEquals("存在空选项", QuestionValidator.validateQuestion(q("这项政策会带来什么影响？", 0, "a", " ", "c", "d")));
        // With four options the last valid index is 3, so 4 is one past the end.
        assertEquals("正确选项序号越界", QuestionValidator.validateQuestion(q("这项政策会带来什么影响？", 4, "a", "b", "c", "d")));
        // This prompt and the next both contain 影响, yet they are rejected for the detail they ask
        // about, so these checks win over the causal-word check.
        assertEquals("题干属于无价值事实细节（排名、首发媒体、时间点、生活琐事）",
                QuestionValidator.validateQuestion(q("哪家媒体率先报道了此事的影响？", 0, "a", "b", "c", "d")));
        assertEquals("题干在问孤立事实（营销权益、价格、参数），没有问影响、趋势或机制",
                QuestionValidator.validateQuestion(q("新手机的售价是多少，有何影响？", 0, "a", "b", "c", "d")));
        assertEquals("题干没有问影响、趋势、机制、原因或意义",
                QuestionValidator.validateQuestion(q("报道中提到了哪座城市的名字？", 0, "a", "b", "c", "d")));
    }

    @Test
    public void optionsMustMatchTheKindOfAnswerAsked() {
        // 很快 is the one option that names no length of time, and the message quotes it.
        assertEquals("题干问时长，但选项不同类：很快",
                QuestionValidator.validateQuestion(q("这项工程的影响会持续多久？", 0, "3年", "5个月", "很快", "两周")));
        assertNull(QuestionValidator.validateQuestion(q("这项工程的影响会持续多久？", 0, "3年", "5个月", "10天", "两周")));
    }

    @Test
    public void shuffleKeepsTheCorrectAnswer() {
        Question shuffled = QuestionValidator.shuffleOptions(q("这项政策会带来什么影响？", 2, "a", "b", "c", "d"));
        // The correct answer starts at index 2 ("c") and is checked by text, so the assertion
        // holds for any order the shuffle picks.
        assertEquals("c", shuffled.options.get(shuffled.correctIndex));
        assertEquals(4, shuffled.options.size());
    }
}
