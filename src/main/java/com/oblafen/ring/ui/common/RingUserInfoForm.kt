/*
 * Builds the user profile form: a remembered set of labelled wheel-picker options, a column of
 * rows showing the current nickname, sex, height, weight, age, skin colour and optionally BMI, and
 * a bottom dialog that edits one of those fields. The form keeps no state of its own. Nickname
 * edits go out through onNicknameChange, and tapping a picker row reports which RingUserInfoPicker
 * was chosen. The caller then shows RingUserInfoBottomPickerDialog for that picker, whose confirm
 * hands back the picker and the chosen Int. Sex and skin colour are stored as integer codes turned
 * into text through the options lists, so the same options object should feed both the form and
 * the dialog.
 */
package com.oblafen.ring.ui.common

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.oblafen.ring.R
import com.oblafen.ring.ui.theme.LocalRingColors
import com.oblafen.ring.ui.theme.RingRadius
import com.oblafen.ring.ui.theme.RingSpacing

/**
 * The strings and the formatter are resolved outside remember because stringResource is composable
 * and cannot be called inside the remember lambda. Every one of them is passed as a key, so a
 * locale change rebuilds the lists. The ranges are inclusive: the default 100..220 yields 121
 * height options, and an empty range such as 10..5 yields an empty list.
 */
@Composable
fun rememberRingUserInfoPickerOptions(
    heightRange: IntRange = 100..220,
    weightRange: IntRange = 40..120,
    ageRange: IntRange = 10..100
): RingUserInfoPickerOptions {
    // The formatter is also a remember key, so a different formatter instance regenerates the
    // height and weight labels.
    val unitFormatter = rememberUnitFormatter()
    val genderMale = stringResource(R.string.user_info_gender_male)
    val genderFemale = stringResource(R.string.user_info_gender_female)
    val skinColorWhite = stringResource(R.string.user_info_skin_color_white)
    val skinColorWhiteYellow = stringResource(R.string.user_info_skin_color_white_yellow)
    val skinColorYellow = stringResource(R.string.user_info_skin_color_yellow)
    val skinColorBrown = stringResource(R.string.user_info_skin_color_brown)
    val skinColorDarkBrown = stringResource(R.string.user_info_skin_color_dark_brown)
    val skinColorBlack = stringResource(R.string.user_info_skin_color_black)
    val skinColorOther = stringResource(R.string.user_info_skin_color_other)
    return remember(
        heightRange,
        weightRange,
        ageRange,
        genderMale,
        genderFemale,
        skinColorWhite,
        skinColorWhiteYellow,
        skinColorYellow,
        skinColorBrown,
        skinColorDarkBrown,
        skinColorBlack,
        skinColorOther,
        unitFormatter
    ) {
        // Each option's value is the integer stored in RingUserInfoFormValues and its label is
        // what the wheel shows. Sex uses codes 0..1 and skin colour uses 0..6, and these are the
        // codes labelFor later matches against values.sex and values.skinColor.
        RingUserInfoPickerOptions(
            sexOptions = listOf(
                WheelPickerOption(0, genderMale),
                WheelPickerOption(1, genderFemale)
            ),
            heightOptions = heightRange.map { height ->
                WheelPickerOption(height, unitFormatter.formatHeightCentimeters(height.toDouble()).valueText)
            },
            weightOptions = weightRange.map { weight ->
                WheelPickerOption(weight, unitFormatter.formatWeightKilograms(weight.toDouble()).valueText)
            },
            ageOptions = ageRange.map { age -> WheelPickerOption(age, age.toString()) },
            skinColorOptions = listOf(
                WheelPickerOption(0, skinColorWhite),
                WheelPickerOption(1, skinColorWhiteYellow),
                WheelPickerOption(2, skinColorYellow),
                WheelPickerOption(3, skinColorBrown),
                WheelPickerOption(4, skinColorDarkBrown),
                WheelPickerOption(5, skinColorBlack),
                WheelPickerOption(6, skinColorOther)
            )
        )
    }
}

/**
 * Stateless field list: everything shown comes from values and pickerOptions, and changes go back
 * through the two callbacks for the caller to apply. The default label and placeholder arguments
 * are resolved from resources at composition time.
 */
@Composable
fun RingUserInfoFormFields(
    values: RingUserInfoFormValues,
    pickerOptions: RingUserInfoPickerOptions,
    onNicknameChange: (String) -> Unit,
    onPickerClick: (RingUserInfoPicker) -> Unit,
    modifier: Modifier = Modifier,
    nicknameLabel: String = stringResource(R.string.user_info_name),
    nicknamePlaceholder: String = stringResource(R.string.user_info_name_placeholder),
    nicknameMaxLength: Int? = null,
    showBmi: Boolean = true
) {
    // Height and weight text is formatted directly from values, not looked up in pickerOptions. A
    // value outside the picker range is therefore still shown.
    val unitFormatter = rememberUnitFormatter()
    val displayedHeight = unitFormatter.formatHeightCentimeters(values.height.toDouble())
    val displayedWeight = unitFormatter.formatWeightKilograms(values.weight.toDouble())
    Column(modifier = modifier.fillMaxWidth()) {
        InfoSection {
            InfoRow(
                label = nicknameLabel,
                content = {
                    NicknameField(
                        value = values.nickname,
                        placeholder = nicknamePlaceholder,
                        maxLength = nicknameMaxLength,
                        onValueChange = onNicknameChange
                    )
                }
            )
        }

        // The sex label is looked up by code. A code missing from the options, for example 2,
        // shows as an empty string rather than failing.
        InfoSection {
            InfoRow(
                label = stringResource(R.string.user_info_gender),
                onClick = remember(onPickerClick) { { onPickerClick(RingUserInfoPicker.Sex) } },
                content = {
                    val label = pickerOptions.sexOptions.labelFor(values.sex).orEmpty()
                    PickerValue(text = label)
                    SmbChevronRight()
                }
            )
        }

        InfoSection {
            InfoRow(
                label = stringResource(R.string.user_info_height),
                onClick = remember(onPickerClick) { { onPickerClick(RingUserInfoPicker.Height) } },
                content = {
                    PickerValue(text = displayedHeight.valueText)
                    SmbChevronRight()
                }
            )
        }

        InfoSection {
            InfoRow(
                label = stringResource(R.string.user_info_weight),
                onClick = remember(onPickerClick) { { onPickerClick(RingUserInfoPicker.Weight) } },
                content = {
                    PickerValue(text = displayedWeight.valueText)
                    SmbChevronRight()
                }
            )
        }

        // Age, skin colour and BMI sections use the larger lg bottom padding instead of the md
        // default.
        InfoSection(bottomPadding = RingSpacing.lg) {
            InfoRow(
                label = stringResource(R.string.user_info_age),
                onClick = remember(onPickerClick) { { onPickerClick(RingUserInfoPicker.Age) } },
                content = {
                    PickerValue(text = values.age.toString())
                    SmbChevronRight()
                }
            )
        }

        InfoSection(bottomPadding = RingSpacing.lg) {
            InfoRow(
                label = stringResource(R.string.user_info_skin_color),
                onClick = remember(onPickerClick) { { onPickerClick(RingUserInfoPicker.SkinColor) } },
                content = {
                    val label = pickerOptions.skinColorOptions.labelFor(values.skinColor).orEmpty()
                    PickerValue(text = label)
                    SmbChevronRight()
                }
            )
        }

        // BMI and its category are shown exactly as supplied in values. Nothing here recomputes
        // them from height or weight.
        if (showBmi) {
            InfoSection(bottomPadding = RingSpacing.lg) {
                BmiRow(
                    bmi = values.bmi,
                    bmiCategory = values.bmiCategory
                )
            }
        }
    }
}

/**
 * Opens the wheel for one field. The start selection is the current value when it exists among the
 * options; otherwise it is the first option. For example, a height of 250 against options 100..220
 * opens on 100. With an empty options list, firstOrNull is null and the current value is used
 * anyway.
 */
@Composable
fun RingUserInfoBottomPickerDialog(
    picker: RingUserInfoPicker,
    values: RingUserInfoFormValues,
    pickerOptions: RingUserInfoPickerOptions,
    onDismiss: () -> Unit,
    onConfirm: (RingUserInfoPicker, Int) -> Unit
) {
    val options = pickerOptions.optionsFor(picker)
    val currentValue = values.valueFor(picker)
    val initialValue = if (options.any { it.value == currentValue }) {
        currentValue
    } else {
        options.firstOrNull()?.value ?: values.valueFor(picker)
    }
    BottomWheelPickerDialog(
        options = options,
        selected = initialValue,
        onDismiss = onDismiss,
        onSelect = remember(onConfirm, picker) { { value -> onConfirm(picker, value) } }
    )
}

/**
 * Used as an expression with no else branch, so the when must stay exhaustive: any new picker kind
 * must be added here before the code compiles.
 */
private fun RingUserInfoFormValues.valueFor(picker: RingUserInfoPicker): Int {
    return when (picker) {
        RingUserInfoPicker.Sex -> sex
        RingUserInfoPicker.Height -> height
        RingUserInfoPicker.Weight -> weight
        RingUserInfoPicker.Age -> age
        RingUserInfoPicker.SkinColor -> skinColor
    }
}

/**
 * Each section draws a divider above its content, then adds md padding on top and the given
 * padding below.
 */
@Composable
private fun InfoSection(
    bottomPadding: Dp = RingSpacing.md,
    content: @Composable () -> Unit
) {
    Column(modifier = Modifier.fillMaxWidth()) {
        RingDivider()
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = RingSpacing.md, bottom = bottomPadding)
        ) {
            content()
        }
    }
}

@Composable
private fun InfoRow(
    label: String,
    onClick: (() -> Unit)? = null,
    content: @Composable () -> Unit
) {
    val colors = LocalRingColors.current
    // Only rows given an onClick become clickable. The nickname row has none, so taps reach its
    // text field instead of a row handler.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .let { base ->
                if (onClick != null) base.clickable(onClick = onClick) else base
            },
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = label,
            color = colors.textSecondary,
            style = MaterialTheme.typography.bodyMedium
        )
        content()
    }
}

/**
 * Right-aligned, single-line field of fixed 120dp width. Input is cut to maxLength before it is
 * reported, so typed or pasted text never exceeds it: with maxLength 4, entering "abcde" reports
 * "abcd". A null maxLength reports the text unchanged.
 */
@Composable
internal fun NicknameField(
    value: String,
    placeholder: String,
    maxLength: Int?,
    onValueChange: (String) -> Unit
) {
    val colors = LocalRingColors.current
    BasicTextField(
        value = value,
        onValueChange = { next ->
            onValueChange(
                if (maxLength != null) next.take(maxLength) else next
            )
        },
        modifier = Modifier.width(120.dp),
        textStyle = MaterialTheme.typography.bodyMedium.copy(
            color = colors.textPrimary,
            textAlign = TextAlign.End
        ),
        singleLine = true,
        cursorBrush = Brush.verticalGradient(listOf(colors.accent, colors.accent)),
        decorationBox = { innerTextField ->
            Box(contentAlignment = Alignment.TopStart) {
                // The placeholder appears only while the value is empty. It is drawn first in the
                // Box, so the inner text field and its caret sit on top of it.
                if (value.isEmpty()) {
                    Text(
                        text = placeholder,
                        modifier = Modifier.fillMaxWidth(),
                        color = colors.textPlaceholder,
                        style = MaterialTheme.typography.bodyMedium,
                        textAlign = TextAlign.End
                    )
                }
                innerTextField()
            }
        }
    )
}

@Composable
internal fun PickerValue(text: String) {
    val colors = LocalRingColors.current
    // Clip is applied before padding, so the rounded clip covers the padded area as well as the
    // text.
    Text(
        text = text,
        modifier = Modifier
            .clip(RingRadius.sm)
            .padding(horizontal = RingSpacing.md, vertical = RingSpacing.sm),
        color = colors.textPrimary,
        style = MaterialTheme.typography.labelLarge,
        textAlign = TextAlign.End
    )
}

@Composable
private fun BmiRow(
    bmi: Float,
    bmiCategory: BmiCategory
) {
    val colors = LocalRingColors.current
    val categoryText = when (bmiCategory) {
        BmiCategory.Thin -> stringResource(R.string.user_info_bmi_thin)
        BmiCategory.Normal -> stringResource(R.string.user_info_bmi_normal)
        BmiCategory.Overweight -> stringResource(R.string.user_info_bmi_overweight)
        BmiCategory.Obese -> stringResource(R.string.user_info_bmi_obese)
    }
    // Maps a BMI of 15..30 onto the 0..1 position of the scale indicator.
    val bmiProgress = remember(bmi) { ((bmi - 15f) / 15f).coerceIn(0f, 1f) }

    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column {
            Text(
                text = "BMI",
                color = colors.textTertiary,
                style = MaterialTheme.typography.labelSmall
            )
            Spacer(modifier = Modifier.height(RingSpacing.xs))
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Bottom
            ) {
                // Formatted to one decimal place with the default locale, so the decimal separator
                // follows the device locale.
                Text(
                    text = "%.1f".format(bmi),
                    color = colors.textPrimary,
                    style = MaterialTheme.typography.headlineLarge
                )
                Spacer(modifier = Modifier.width(RingSpacing.xs))
                Text(
                    text = categoryText,
                    color = colors.success,
                    style = MaterialTheme.typography.labelMedium,
                    modifier = Modifier.padding(bottom = RingSpacing.xxs)
                )
            }
        }

        Spacer(modifier = Modifier.width(RingSpacing.xl))
        Column(
            modifier = Modifier.weight(1f)
        ) {
            BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
                // Subtracting 1.5dp, half the indicator's 3dp width, centres the marker on the
                // progress point. With a 200dp bar and progress 0.5, the offset is 98.5dp; at
                // progress 0 the marker starts at -1.5dp.
                val indicatorOffset = maxWidth * bmiProgress - 1.5.dp
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(6.dp)
                        .clip(RingRadius.xs)
                        .background(
                            Brush.horizontalGradient(
                                0f to colors.info,
                                0.25f to colors.info,
                                0.25f to colors.success,
                                0.6f to colors.success,
                                0.6f to colors.warning,
                                1f to colors.warning
                            )
                        )
                )
                Box(
                    modifier = Modifier
                        .offset(x = indicatorOffset)
                        .width(3.dp)
                        .height(14.dp)
                        .clip(RingRadius.xs)
                        .background(colors.accent)
                        .align(Alignment.TopStart)
                )
            }

            Spacer(modifier = Modifier.height(RingSpacing.xs))
            // SpaceBetween places the three category labels at the start, centre and end of the
            // bar width.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                Text(
                    text = stringResource(R.string.user_info_bmi_thin),
                    color = colors.textTertiary,
                    style = MaterialTheme.typography.labelSmall
                )
                Text(
                    text = stringResource(R.string.user_info_bmi_normal),
                    color = colors.textTertiary,
                    style = MaterialTheme.typography.labelSmall
                )
                Text(
                    text = stringResource(R.string.user_info_bmi_overweight),
                    color = colors.textTertiary,
                    style = MaterialTheme.typography.labelSmall
                )
            }
        }
    }
}

/**
 * Returns the label of the first option whose value matches, so with duplicate values the earliest
 * wins. It returns null when nothing matches, and callers turn that into an empty string.
 */
internal fun List<WheelPickerOption>.labelFor(value: Int): String? {
    return firstOrNull { it.value == value }?.label
}
