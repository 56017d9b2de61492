/*
 * Models one day's generated reading package: its dates, title, summary character count, sections
 * with citations, questions and provenance fields. It turns the package into JSON, into a SHA-256
 * digest of that JSON, and into a list of validation messages. toJson is the single serialization
 * path, and contentDigest hashes exactly its string form, so any change to keys, fixed values or field
 * handling there changes every digest. validate never throws on content problems; it collects a
 * message for every failed rule and returns an empty list when all rules pass.
 */
package com.synenex.reader;

import java.io.IOException;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class DailyPackage {
    public final String date;
    public final String taskDate;
    public final String generatedAt;
    public final String title;
    public final int summaryCharCount;
    public final List sections;
    public final List questions;
    public final String producer;
    public final String sourceSelectionDigest;
    public final String generatorVersion;

    /**
     * Only title and sourceSelectionDigest go through checkNotNullParameter. The lists are stored as given, so
     * their elements are cast to Section and Question only when toJson or validate walks them.
     */
    public DailyPackage(String date, String taskDate, String generatedAt, String title, int summaryCharCount, List sections, List questions, String producer, String sourceSelectionDigest, String generatorVersion) {
        Intrinsics.checkNotNullParameter(title, "title");
        Intrinsics.checkNotNullParameter(sourceSelectionDigest, "sourceSelectionDigest");
        this.date = date;
        this.taskDate = taskDate;
        this.generatedAt = generatedAt;
        this.title = title;
        this.summaryCharCount = summaryCharCount;
        this.sections = sections;
        this.questions = questions;
        this.producer = producer;
        this.sourceSelectionDigest = sourceSelectionDigest;
        this.generatorVersion = generatorVersion;
    }

    /**
     * Encodes the JSON text with the charset held in Charsets.UTF_8 and hashes the bytes with SHA-256.
     * It then passes the 32-byte hash, with a DispatchFunction tagged 16, to ArraysKt.joinToString and returns the
     * resulting string.
     */
    public final String contentDigest() throws IOException, NoSuchAlgorithmException, JSONException {
        String jsonText = this.toJson().toString();
        Intrinsics.checkNotNullExpressionValue(jsonText, "toString(...)");
        Charset charset = kotlin.text.Charsets.UTF_8;
        byte[] bytes = jsonText.getBytes(charset);
        Intrinsics.checkNotNullExpressionValue(bytes, "getBytes(...)");
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(bytes);
        Intrinsics.checkNotNullExpressionValue(hash, "digest(...)");
        return kotlin.collections.ArraysKt.joinToString(hash, "", "", "", -1, "...", new DispatchFunction(16));
    }

    public final JSONObject toJson() throws JSONException {
        // schema_version 2 and the timezone Asia/Shanghai are constants written into every
        // package. The other top-level keys mirror fields in snake_case, and sections and
        // questions are added after them.
        JSONObject json = new JSONObject().put("schema_version", 2).put("date", this.date).put("task_date", this.taskDate).put("generated_at", this.generatedAt).put("title", this.title).put("timezone", "Asia/Shanghai").put("summary_char_count", this.summaryCharCount).put("producer", this.producer).put("source_selection_digest", this.sourceSelectionDigest).put("generator_version", this.generatorVersion);
        JSONArray sectionArray = new JSONArray();
        for(Object sectionItem: this.sections) {
            Section section = (Section)sectionItem;
            // Calling getClass on a null element throws NullPointerException here, before any
            // field is read.
            section.getClass();
            JSONObject sectionJson = new JSONObject().put("id", section.id).put("title", section.title).put("body", section.body);
            JSONArray citationArray = new JSONArray();
            for(Object citationItem: section.citations) {
                Citation citation = (Citation)citationItem;
                citation.getClass();
                citationArray.put(new JSONObject().put("article_id", citation.articleId).put("title", citation.title).put("url", citation.url).put("source", citation.source).put("evidence_quote", citation.evidenceQuote));
            }
            sectionArray.put(sectionJson.put("citations", citationArray));
        }
        JSONObject withSections = json.put("sections", sectionArray);
        JSONArray questionArray = new JSONArray();
        for(Object questionItem: this.questions) {
            Question question = (Question)questionItem;
            question.getClass();
            // options is wrapped in a new JSONArray built from the list, so the options appear as
            // a nested JSON array in list order.
            questionArray.put(new JSONObject().put("id", question.id).put("prompt", question.prompt).put("options", new JSONArray(question.options)).put("correct_index", question.correctIndex).put("explanation", question.explanation).put("section_id", question.sectionId).put("source_url", question.sourceUrl).put("evidence_quote", question.evidenceQuote));
        }
        return withSections.put("questions", questionArray);
    }

    public final ArrayList validate() {
        ArrayList errors = new ArrayList();
        // matches() requires the whole string to fit the pattern: four digits, a hyphen, two
        // digits, a hyphen, two digits. Digit values are not range-checked, so 9999-99-99 passes,
        // while a value with trailing text fails.
        Pattern datePattern = Pattern.compile("\\d{4}-\\d{2}-\\d{2}");
        Intrinsics.checkNotNullExpressionValue(datePattern, "compile(...)");
        if(!datePattern.matcher(this.date).matches()) {
            errors.add("\u5185\u5bb9\u65e5\u671f\u683c\u5f0f\u9519\u8bef");
        }
        Pattern taskDatePattern = Pattern.compile("\\d{4}-\\d{2}-\\d{2}");
        Intrinsics.checkNotNullExpressionValue(taskDatePattern, "compile(...)");
        if(!taskDatePattern.matcher(this.taskDate).matches()) {
            errors.add("\u4efb\u52a1\u65e5\u671f\u683c\u5f0f\u9519\u8bef");
        }
        // Rules do not stop at the first failure, so a package with no sections and three
        // questions yields at least two messages.
        if(this.sections.isEmpty()) {
            errors.add("\u6458\u8981\u7ae0\u8282\u4e3a\u7a7a");
        }
        List questionList = this.questions;
        // Nine questions add this message; ten or more do not.
        if(questionList.size() < 10) {
            errors.add("\u6709\u6548\u9898\u5e93\u4e0d\u8db310\u9898");
        }
        ArrayList ids = new ArrayList(questionList.size());
        for(Object item: questionList) {
            ids.add(((Question)item).id);
        }
        if(CollectionsKt.distinct(ids).size() != questionList.size()) {
            errors.add("\u9898\u76eeID\u91cd\u590d");
        }
        int index = 0;
        for(Object item: questionList) {
            // number is the 1-based position used in the per-question messages, so the first
            // question reports as 1.
            int number = index + 1;
            if(index < 0) {
                CollectionsKt.throwIndexOverflow();
                throw null;
            }
            Question question = (Question)item;
            // A question fails this rule when it has other than four options, or when CollectionsKt.distinct over
            // its options gives a size other than four; either way only one message is added.
            if(question.options.size() != 4 || CollectionsKt.distinct(question.options).size() != 4) {
                errors.add("\u7b2c" + number + "\u9898\u4e0d\u662f\u56db\u4e2a\u4e0d\u540c\u9009\u9879");
            }
            int correct = question.correctIndex;
            // correctIndex must lie in 0 to 3, so -1 or 4 adds a message. This check runs
            // independently of the option check above, so one question can add several messages.
            if(0 > correct || correct >= 4) {
                errors.add("\u7b2c" + number + "\u9898\u7b54\u6848\u7d22\u5f15\u8d8a\u754c");
            }
            // Either operand passing StringsKt.isBlank adds a single message for the question, not one per
            // field.
            if(StringsKt.isBlank(question.evidenceQuote) || StringsKt.isBlank(question.sourceUrl)) {
                errors.add("\u7b2c" + number + "\u9898\u7f3a\u5c11\u8bc1\u636e\u6216\u539f\u6587\u94fe\u63a5");
            }
            index = number;
        }
        return errors;
    }

    @Override
    public final boolean equals(Object other) {
        if(this == other) {
            return true;
        }
        if(!(other instanceof DailyPackage)) {
            return false;
        }
        if(!Intrinsics.areEqual(this.date, ((DailyPackage)other).date)) {
            return false;
        }
        if(!Intrinsics.areEqual(this.taskDate, ((DailyPackage)other).taskDate)) {
            return false;
        }
        if(!Intrinsics.areEqual(this.generatedAt, ((DailyPackage)other).generatedAt)) {
            return false;
        }
        if(!Intrinsics.areEqual(this.title, ((DailyPackage)other).title)) {
            return false;
        }
        if(this.summaryCharCount != ((DailyPackage)other).summaryCharCount) {
            return false;
        }
        if(!Intrinsics.areEqual(this.sections, ((DailyPackage)other).sections)) {
            return false;
        }
        if(!Intrinsics.areEqual(this.questions, ((DailyPackage)other).questions)) {
            return false;
        }
        if(!Intrinsics.areEqual(this.producer, ((DailyPackage)other).producer)) {
            return false;
        }
        if(!Intrinsics.areEqual(this.sourceSelectionDigest, ((DailyPackage)other).sourceSelectionDigest)) {
            return false;
        }
        return Intrinsics.areEqual(this.generatorVersion, ((DailyPackage)other).generatorVersion);
    }

    @Override
    public final int hashCode() {
        return this.generatorVersion.hashCode() + HashUtils.HashUtil.mixString(this.sourceSelectionDigest, HashUtils.HashUtil.mixString(this.producer, (this.questions.hashCode() + (this.sections.hashCode() + (Integer.hashCode(this.summaryCharCount) + HashUtils.HashUtil.mixString(this.title, HashUtils.HashUtil.mixString(this.generatedAt, HashUtils.HashUtil.mixString(this.taskDate, this.date.hashCode() * 0x1F, 0x1F), 0x1F), 0x1F)) * 0x1F) * 0x1F) * 0x1F, 0x1F), 0x1F);
    }

    @Override
    public final String toString() {
        return ToStringHelper.StringBuilders.appendLast(new StringBuilder("DailyPackage(date=").append(this.date).append(", taskDate=").append(this.taskDate).append(", generatedAt=").append(this.generatedAt).append(", title=").append(this.title).append(", summaryCharCount=").append(this.summaryCharCount).append(", sections=").append(this.sections).append(", questions=").append(this.questions).append(", producer=").append(this.producer).append(", sourceSelectionDigest=").append(this.sourceSelectionDigest).append(", generatorVersion="), this.generatorVersion, ")");
    }
}
