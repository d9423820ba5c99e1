/*
 * Data classes for what the backend answers: environment settings, a visitor's credentials, and
 * surveys with their questions. Defaults let a partial answer still build a value.
 */
package com.teldaro.internal.network.responses

/**
 * Settings of an environment.
 */
data class Config(val settings: Map<String, Any?> = emptyMap())

/**
 * A visitor's credentials: [token] for the Authorization header, [userId] the visitor id.
 */
data class Authorization(val token: String, val userId: String)

/**
 * A survey; an answer without [id] carries no survey.
 */
data class Survey(
  val id: Int? = null,
  val uid: String? = null,
  val questions: List<Question> = emptyList(),
)

/**
 * One question of a Survey, known by its uid and of one QuestionType.
 */
data class Question(val uid: String, val type: QuestionType)

enum class QuestionType {
  /**
   * Lowercase constants, so name() gives these exact words.
   */
  open, rating
}
