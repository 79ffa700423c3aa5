/*
 * Holds the app's shared Gson setup and wraps it in helpers for reading and writing JSON. Every
 * helper gets its Gson from gson(), so the same rules apply everywhere: snake_case keys, custom
 * Date and BigDecimal adapters, per-enum string handling through GsonEnumAdapter, and four
 * factories that pick a concrete model class from a discriminator field.
 */
package com.ll100.leaf.common

import com.google.gson.FieldNamingPolicy
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.typeadapters.RuntimeTypeAdapterFactory
import com.ll100.leaf.model.BaseRecord
import com.ll100.leaf.model.BlankElement
import com.ll100.leaf.model.Block
import com.ll100.leaf.model.ContainerElement
import com.ll100.leaf.model.Courseware2
import com.ll100.leaf.model.Element
import com.ll100.leaf.model.EntryType
import com.ll100.leaf.model.ExamType
import com.ll100.leaf.model.FirstLevel
import com.ll100.leaf.model.FourthLevel
import com.ll100.leaf.model.ImageElement
import com.ll100.leaf.model.MediaContent
import com.ll100.leaf.model.MediaType2
import com.ll100.leaf.model.Paper
import com.ll100.leaf.model.Paragraph
import com.ll100.leaf.model.Placeholder
import com.ll100.leaf.model.QuestionType
import com.ll100.leaf.model.ScoreKind
import com.ll100.leaf.model.SecondLevel
import com.ll100.leaf.model.Section
import com.ll100.leaf.model.Spacer
import com.ll100.leaf.model.Standard
import com.ll100.leaf.model.StudentMembership
import com.ll100.leaf.model.StyledText
import com.ll100.leaf.model.SubmissionStatus
import com.ll100.leaf.model.SuiteType
import com.ll100.leaf.model.Teacher
import com.ll100.leaf.model.ThirdLevel
import com.ll100.leaf.model.UnitElement
import com.ll100.leaf.model.UnitTextContent
import com.ll100.leaf.model.UnitTextItem
import com.ll100.leaf.model.User
import java.lang.reflect.Type
import java.math.BigDecimal
import java.util.Date

object JsonUtil {
  /**
   * Picks the User subclass from the type field, either Student or Teacher. An unregistered label
   * on read, or an unregistered subclass on write, makes Gson throw JsonParseException.
   */
  private val userTypeFactory: RuntimeTypeAdapterFactory<User> = RuntimeTypeAdapterFactory.of(User::class.java, "type")
    .registerSubtype(StudentMembership::class.java, "Student")
    .registerSubtype(Teacher::class.java, "Teacher")

  /**
   * Courseware2 subclasses are chosen by type: for example, an object whose type is test_paper
   * reads as Paper, and speech_text reads as UnitTextItem.
   */
  private val questionTypeFactory: RuntimeTypeAdapterFactory<Courseware2> = RuntimeTypeAdapterFactory.of(Courseware2::class.java, "type")
    .registerSubtype(Paper::class.java, "test_paper")
    .registerSubtype(UnitElement::class.java, "listen_text")
    .registerSubtype(MediaContent::class.java, "reference")
    .registerSubtype(UnitTextContent::class.java, "repeat_text")
    .registerSubtype(UnitTextItem::class.java, "speech_text")


  /**
   * Inline nodes are chosen by an HTML-like node field. Here p means Spacer, but in the block
   * factory it means Placeholder, so the declared base type, Element or BaseRecord, decides which
   * class the same p node becomes.
   */
  private val inlineNodeFactory: RuntimeTypeAdapterFactory<Element> = RuntimeTypeAdapterFactory.of(Element::class.java, "node")
    .registerSubtype(StyledText::class.java, "span")
    .registerSubtype(ImageElement::class.java, "image")
    .registerSubtype(BlankElement::class.java, "input")
    .registerSubtype(ContainerElement::class.java, "input-group")
    .registerSubtype(Spacer::class.java, "p")

  private val blockNodeFactory: RuntimeTypeAdapterFactory<BaseRecord> = RuntimeTypeAdapterFactory.of(BaseRecord::class.java, "node")
    .registerSubtype(Block::class.java, "div")
    .registerSubtype(Placeholder::class.java, "p")
    .registerSubtype(FirstLevel::class.java, "h1")
    .registerSubtype(SecondLevel::class.java, "h2")
    .registerSubtype(ThirdLevel::class.java, "h3")
    .registerSubtype(FourthLevel::class.java, "h4")
    .registerSubtype(Section::class.java, "details")
    .registerSubtype(Paragraph::class.java, "hr")

  /**
   * T is unchecked and comes from the call site, so type must describe the expected value, for
   * example a TypeToken type for a generic list.
   */
  fun <T> fromJson(json: String, type: Type): T = gson().fromJson(json, type)

  /**
   * Writes src as the given declared type, which keeps the generic arguments that the runtime
   * class loses.
   */
  fun <T> toJson2(src: T?, type: Type): String = gson().toJson(src, type)

  /**
   * Uses src's runtime class; a null src yields the text null.
   */
  fun <T> toJson(src: T?): String = gson().toJson(src)


  /**
   * A new builder and Gson are created on every call, while the four factory fields are shared.
   */
  fun gson(): Gson {
    val gsonBuilder = GsonBuilder()
    // Enum rules: ScoreKind, SubmissionStatus and SuiteType pass a constant as fallback.
    // QuestionType maps text to textarea and EntryType maps content to suite, and any other string
    // goes to plain Gson parsing. ExamType, Standard and MediaType2 get neither a map nor a
    // fallback. Pretty printing adds newlines and indentation to every output.
    return gsonBuilder
      .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
      .registerTypeAdapter(Date::class.java, DateAdapter())
      .registerTypeAdapter(BigDecimal::class.java, BigDecimalAdapter())
      .registerTypeAdapter(ScoreKind::class.java, GsonEnumAdapter(ScoreKind.score))
      .registerTypeAdapter(QuestionType::class.java, GsonEnumAdapter<QuestionType>(fallback = null, gsonEnumMap = hashMapOf("text" to QuestionType.textarea)))
      .registerTypeAdapter(SubmissionStatus::class.java, GsonEnumAdapter(SubmissionStatus.processed))
      .registerTypeAdapter(ExamType::class.java, GsonEnumAdapter<ExamType>())
      .registerTypeAdapter(EntryType::class.java, GsonEnumAdapter<EntryType>(fallback = null, gsonEnumMap = hashMapOf("content" to EntryType.suite)))
      .registerTypeAdapter(Standard::class.java, GsonEnumAdapter<Standard>())
      .registerTypeAdapter(SuiteType::class.java, GsonEnumAdapter<SuiteType>(fallback = SuiteType.normal))
      .registerTypeAdapter(MediaType2::class.java, GsonEnumAdapter<MediaType2>())
      .registerTypeAdapterFactory(userTypeFactory)
      .registerTypeAdapterFactory(questionTypeFactory)
      .registerTypeAdapterFactory(inlineNodeFactory)
      .registerTypeAdapterFactory(blockNodeFactory)
      .setPrettyPrinting()
      .create()
  }
}
