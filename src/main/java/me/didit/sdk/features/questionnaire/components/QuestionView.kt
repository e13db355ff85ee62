/*
 * Renders a single questionnaire question as a Compose column with three parts: an optional
 * uppercase caption label, an input chosen by the question's type, and an optional red error line.
 * The current answer is read from the coordinator by the question's uuid and defaults to Empty.
 * Each branch then casts it with `as?` to the answer subtype its input expects, so a missing or
 * mismatched answer falls back to a blank default instead of failing. Every input reports edits by
 * calling coordinator.updateAnswer with a freshly built answer value, and this view keeps no
 * answer state of its own. shouldShowLabel decides which types get the caption header.
 */
package me.didit.sdk.features.questionnaire.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale
import me.didit.sdk.features.questionnaire.QuestionnaireCoordinator
import me.didit.sdk.features.questionnaire.components.inputs.QuestionnaireAddressInput
import me.didit.sdk.features.questionnaire.components.inputs.QuestionnaireConsent
import me.didit.sdk.features.questionnaire.components.inputs.QuestionnaireCountrySelect
import me.didit.sdk.features.questionnaire.components.inputs.QuestionnaireDatePicker
import me.didit.sdk.features.questionnaire.components.inputs.QuestionnaireDropdown
import me.didit.sdk.features.questionnaire.components.inputs.QuestionnaireFileUpload
import me.didit.sdk.features.questionnaire.components.inputs.QuestionnaireHeading
import me.didit.sdk.features.questionnaire.components.inputs.QuestionnaireMultipleChoice
import me.didit.sdk.features.questionnaire.components.inputs.QuestionnaireNumberInput
import me.didit.sdk.features.questionnaire.components.inputs.QuestionnairePhoneInput
import me.didit.sdk.features.questionnaire.components.inputs.QuestionnaireSeparator
import me.didit.sdk.features.questionnaire.components.inputs.QuestionnaireSingleChoice
import me.didit.sdk.features.questionnaire.components.inputs.QuestionnaireTextArea
import me.didit.sdk.features.questionnaire.components.inputs.QuestionnaireTextField
import me.didit.sdk.features.questionnaire.components.inputs.QuestionnaireTimePicker
import me.didit.sdk.models.session.AddressData
import me.didit.sdk.models.session.PhoneNumberData
import me.didit.sdk.models.session.QuestionType
import me.didit.sdk.models.session.QuestionnaireAnswerValue
import me.didit.sdk.models.session.QuestionnaireQuestion
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

/**
 * A null or empty errorMessage means no error. A non-empty one sets isError on the text, text area
 * and number inputs and adds a red line below the input; the other inputs only get that line.
 */
@Composable
fun QuestionView(
    question: QuestionnaireQuestion,
    coordinator: QuestionnaireCoordinator,
    errorMessage: String? = null,
) {
    // Empty makes every later `as?` cast return null, so each input falls back to its own blank
    // value, for example "" for text, false for consent or an empty list for files.
    val currentAnswer = coordinator.getAnswer(question.uuid) ?: QuestionnaireAnswerValue.Empty
    // Here this flag only adds the red asterisk to the label and is passed to the consent input;
    // no answer is checked against it in this view.
    val isRequired = coordinator.isQuestionRequired(question)
    val hasError = !errorMessage.isNullOrEmpty()

    // Paragraphs get 2 dp of vertical padding while every other type gets spacingMD.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(
                vertical = if (question.type == QuestionType.PARAGRAPH) 2.dp else DiditDimensions.spacingMD,
            ),
    ) {
        // Question Title Label — uppercase, small caption style.
        // Types with inline labels/legends skip this header.
        val showLabel = shouldShowLabel(question.type)
        if (showLabel) {
            val labelText = buildAnnotatedString {
                // Uppercasing uses the device's default locale, so the casing of the title follows
                // that locale's rules.
                append(question.title.uppercase(Locale.getDefault()))
                if (isRequired) {
                    // This is the same red used for the error text at the bottom of the column.
                    withStyle(SpanStyle(color = Color(0xFFEF4444))) {
                        append(" *")
                    }
                }
            }
            Text(
                text = labelText,
                style = DiditTypography.caption,
                color = ThemeManager.surface1,
                modifier = Modifier.padding(start = 8.dp),
            )
            Spacer(modifier = Modifier.height(DiditDimensions.spacingSM))
        }

        // Input Area
        when (question.type) {
            // Short text and email share one field and both store a plain Text answer, so no
            // email-specific handling happens in this branch.
            QuestionType.SHORT_TEXT, QuestionType.EMAIL -> {
                QuestionnaireTextField(
                    question = question,
                    text = (currentAnswer as? QuestionnaireAnswerValue.Text)?.value ?: "",
                    onTextChange = { coordinator.updateAnswer(question.uuid, QuestionnaireAnswerValue.Text(it)) },
                    isError = hasError,
                )
            }
            QuestionType.LONG_TEXT -> {
                QuestionnaireTextArea(
                    question = question,
                    text = (currentAnswer as? QuestionnaireAnswerValue.Text)?.value ?: "",
                    onTextChange = { coordinator.updateAnswer(question.uuid, QuestionnaireAnswerValue.Text(it)) },
                    isError = hasError,
                )
            }
            // A paragraph shows its title as body text, has no input and never writes an answer.
            QuestionType.PARAGRAPH -> {
                // Paragraph renders the title as body text (no label above).
                Text(
                    text = question.title,
                    style = DiditTypography.body,
                    color = ThemeManager.secondary,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            // The input reports null when it has no number, and that is stored as Empty rather
            // than as a Number, so the answer reads as unanswered.
            QuestionType.NUMBER -> {
                QuestionnaireNumberInput(
                    question = question,
                    value = (currentAnswer as? QuestionnaireAnswerValue.Number)?.value,
                    onValueChange = { num ->
                        if (num != null) {
                            coordinator.updateAnswer(question.uuid, QuestionnaireAnswerValue.Number(num))
                        } else {
                            coordinator.updateAnswer(question.uuid, QuestionnaireAnswerValue.Empty)
                        }
                    },
                    isError = hasError,
                )
            }
            // Each callback rebuilds the whole SingleChoice from the answer captured at
            // composition. Picking an option keeps the current extra text, and editing the extra
            // text keeps the current option, using "" if none is chosen yet. Empty extra text is
            // stored as null; for example, clearing "abc" from SingleChoice("other", "abc") stores
            // SingleChoice("other", null).
            QuestionType.SINGLE_CHOICE -> {
                val choice = currentAnswer as? QuestionnaireAnswerValue.SingleChoice
                QuestionnaireSingleChoice(
                    question = question,
                    selectedValue = choice?.value ?: "",
                    additionalText = choice?.extraText ?: "",
                    onValueChange = { value ->
                        coordinator.updateAnswer(
                            question.uuid,
                            QuestionnaireAnswerValue.SingleChoice(
                                value = value,
                                extraText = choice?.extraText,
                            ),
                        )
                    },
                    onAdditionalTextChange = { text ->
                        coordinator.updateAnswer(
                            question.uuid,
                            QuestionnaireAnswerValue.SingleChoice(
                                value = choice?.value ?: "",
                                extraText = text.ifEmpty { null },
                            ),
                        )
                    },
                )
            }
            // The same merge applies here: a new selection list replaces the old one whole while
            // the extra text is kept, and edits to the extra text keep the current list, or an
            // empty list if nothing was selected.
            QuestionType.MULTIPLE_CHOICE -> {
                val choice = currentAnswer as? QuestionnaireAnswerValue.MultipleChoice
                QuestionnaireMultipleChoice(
                    question = question,
                    selectedValues = choice?.values ?: emptyList(),
                    additionalText = choice?.extraText ?: "",
                    onValuesChange = { values ->
                        coordinator.updateAnswer(
                            question.uuid,
                            QuestionnaireAnswerValue.MultipleChoice(
                                values = values,
                                extraText = choice?.extraText,
                            ),
                        )
                    },
                    onAdditionalTextChange = { text ->
                        coordinator.updateAnswer(
                            question.uuid,
                            QuestionnaireAnswerValue.MultipleChoice(
                                values = choice?.values ?: emptyList(),
                                extraText = text.ifEmpty { null },
                            ),
                        )
                    },
                )
            }
            // The dropdown stores the same SingleChoice shape as single choice and merges option
            // and extra text the same way, so both question types produce the same kind of answer.
            QuestionType.DROPDOWN -> {
                val choice = currentAnswer as? QuestionnaireAnswerValue.SingleChoice
                QuestionnaireDropdown(
                    question = question,
                    selectedValue = choice?.value ?: "",
                    additionalText = choice?.extraText ?: "",
                    onValueChange = { value ->
                        coordinator.updateAnswer(
                            question.uuid,
                            QuestionnaireAnswerValue.SingleChoice(
                                value = value,
                                extraText = choice?.extraText,
                            ),
                        )
                    },
                    onAdditionalTextChange = { text ->
                        coordinator.updateAnswer(
                            question.uuid,
                            QuestionnaireAnswerValue.SingleChoice(
                                value = choice?.value ?: "",
                                extraText = text.ifEmpty { null },
                            ),
                        )
                    },
                )
            }
            // An unanswered consent shows as unchecked, but an explicit false is only stored once
            // the user toggles the box.
            QuestionType.CONSENT -> {
                QuestionnaireConsent(
                    question = question,
                    isChecked = (currentAnswer as? QuestionnaireAnswerValue.BooleanValue)?.value ?: false,
                    isRequired = isRequired,
                    onCheckedChange = { checked ->
                        coordinator.updateAnswer(question.uuid, QuestionnaireAnswerValue.BooleanValue(checked))
                    },
                )
            }
            QuestionType.PHONE -> {
                // This default only seeds the input's display. It is not stored until the input
                // reports a change through onPhoneChange.
                val phoneValue = (currentAnswer as? QuestionnaireAnswerValue.Phone)?.value
                    ?: PhoneNumberData("US", "1", "")
                QuestionnairePhoneInput(
                    question = question,
                    phone = phoneValue,
                    onPhoneChange = { phone ->
                        coordinator.updateAnswer(question.uuid, QuestionnaireAnswerValue.Phone(phone))
                    },
                )
            }
            // The picker's string is stored as it is, and this view does no date parsing or format
            // checking.
            QuestionType.DATE_PICKER -> {
                QuestionnaireDatePicker(
                    question = question,
                    dateString = (currentAnswer as? QuestionnaireAnswerValue.Text)?.value ?: "",
                    onDateChange = { coordinator.updateAnswer(question.uuid, QuestionnaireAnswerValue.Text(it)) },
                )
            }
            // Like dates, times are kept as a plain Text string with whatever format the picker
            // produces.
            QuestionType.TIME -> {
                QuestionnaireTimePicker(
                    question = question,
                    timeString = (currentAnswer as? QuestionnaireAnswerValue.Text)?.value ?: "",
                    onTimeChange = { coordinator.updateAnswer(question.uuid, QuestionnaireAnswerValue.Text(it)) },
                )
            }
            // The selected country code is stored as a Text answer, so a country answer cannot be
            // told apart from a text answer by its type alone.
            QuestionType.COUNTRY -> {
                QuestionnaireCountrySelect(
                    question = question,
                    selectedCountryCode = (currentAnswer as? QuestionnaireAnswerValue.Text)?.value ?: "",
                    onCountryChange = { coordinator.updateAnswer(question.uuid, QuestionnaireAnswerValue.Text(it)) },
                )
            }
            QuestionType.ADDRESS -> {
                // AddressData.EMPTY only seeds the input's display; nothing is stored until
                // onAddressChange fires.
                val addressValue = (currentAnswer as? QuestionnaireAnswerValue.Address)?.value
                    ?: AddressData.EMPTY
                QuestionnaireAddressInput(
                    question = question,
                    address = addressValue,
                    onAddressChange = { addr ->
                        coordinator.updateAnswer(question.uuid, QuestionnaireAnswerValue.Address(addr))
                    },
                )
            }
            // Image and file upload share the Files answer, and each change replaces the whole
            // list with the one the input reports.
            QuestionType.IMAGE, QuestionType.FILE_UPLOAD -> {
                val files = (currentAnswer as? QuestionnaireAnswerValue.Files)?.value ?: emptyList()
                QuestionnaireFileUpload(
                    question = question,
                    files = files,
                    onFilesChange = { coordinator.updateAnswer(question.uuid, QuestionnaireAnswerValue.Files(it)) },
                )
            }
            // Separators and headings are display-only and never call updateAnswer.
            QuestionType.SEPARATOR -> {
                QuestionnaireSeparator()
            }
            QuestionType.HEADING, QuestionType.SECTION_HEADER -> {
                QuestionnaireHeading(question)
            }
            else -> { /* Other types render no input */ }
        }

        // Error message
        if (hasError) {
            // hasError already guarantees a non-null, non-empty message, so the elvis fallback
            // never applies here.
            Text(
                text = errorMessage ?: "",
                color = Color(0xFFEF4444),
                fontSize = 12.sp,
                modifier = Modifier.padding(start = 8.dp, top = 4.dp),
            )
        }
    }
}

/**
 * Whether this question type should show the external label header.
 * Types with inline labels/legends (Paragraph, Consent, Separator, Heading,
 * Section Header) skip it.
 */
private fun shouldShowLabel(type: QuestionType): Boolean = when (type) {
    // Every other type gets the label, including a type that falls to the empty else branch in
    // QuestionView, which then shows a caption with no input under it.
    QuestionType.PARAGRAPH,
    QuestionType.CONSENT,
    QuestionType.SEPARATOR,
    QuestionType.HEADING,
    QuestionType.SECTION_HEADER -> false
    else -> true
}
