/*
 * Checks the type adapters of JsonUtil: a type or node field picks the model subclass to build.
 * Enum fields accept the server's names and fall back on a default for unknown ones.
 */
package com.ll100.leaf.common

import com.google.gson.reflect.TypeToken
import com.ll100.leaf.model.BaseRecord
import com.ll100.leaf.model.Courseware2
import com.ll100.leaf.model.MediaContent
import com.ll100.leaf.model.Paper
import com.ll100.leaf.model.PaperEntry
import com.ll100.leaf.model.Paragraph
import com.ll100.leaf.model.Question
import com.ll100.leaf.model.QuestionType
import com.ll100.leaf.model.SecondLevel
import com.ll100.leaf.model.StyledText
import com.ll100.leaf.model.Suite
import com.ll100.leaf.model.SuiteType
import com.ll100.leaf.model.EntryType
import com.ll100.leaf.model.Teacher
import com.ll100.leaf.model.User
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class JsonUtilTest {
    @Test
    fun typeTagsSelectTheModelSubclass() {
        val coursewares: List<Courseware2> = JsonUtil.fromJson("""[{"type": "test_paper", "id": 1, "total_score": "100"}, {"type": "reference", "id": 2}]""",
            object : TypeToken<List<Courseware2>>() {}.type)
        assertTrue(coursewares[0] is Paper)
        // total_score stays a string once parsed into a Paper.
        assertEquals("100", (coursewares[0] as Paper).totalScore)
        assertTrue(coursewares[1] is MediaContent)

        // The same works for a single object: type Teacher builds a Teacher when a User is asked
        // for.
        assertTrue(JsonUtil.fromJson<User>("""{"type": "Teacher", "id": 3}""", User::class.java) is Teacher)

        val nodes: List<BaseRecord> = JsonUtil.fromJson("""[{"node": "h2", "children": [{"node": "span", "content": "x"}]}, {"node": "hr"}]""",
            object : TypeToken<List<BaseRecord>>() {}.type)
        val heading = nodes[0] as SecondLevel
        // An h2 node becomes SecondLevel with level 2, and its children are also parsed by node
        // type.
        assertEquals(2, heading.level)
        assertTrue(heading.children[0] is StyledText)
        // An hr node parses as a Paragraph.
        assertTrue(nodes[1] is Paragraph)
    }

    @Test
    fun enumAdaptersMapServerNamesAndFallBack() {
        // The server name text maps to textarea, while char maps to the enum constant of the same
        // name.
        assertEquals(QuestionType.textarea, JsonUtil.fromJson<Question>("""{"type": "text"}""", Question::class.java).type)
        assertEquals(QuestionType.char, JsonUtil.fromJson<Question>("""{"type": "char"}""", Question::class.java).type)
        // An unknown suite type falls back to normal, and an entry of type content is read as
        // suite.
        assertEquals(SuiteType.normal, JsonUtil.fromJson<Suite>("""{"type": "unknown"}""", Suite::class.java).type)
        assertEquals(EntryType.suite, JsonUtil.fromJson<PaperEntry>("""{"type": "content"}""", PaperEntry::class.java).type)
    }
}
