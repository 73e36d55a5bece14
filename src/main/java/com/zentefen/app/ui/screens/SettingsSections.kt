/*
 * Renders the account part of a settings screen: it fetches the signed-in user's profile, shows
 * the name and role with inline editing, a credit balance card, a sign-out row with a confirmation
 * dialog, and a status or error area. A `reloadKey` counter drives the fetch inside
 * `LaunchedEffect`, and both a successful save and a retry tap increment it to fetch again.
 * Editing copies the loaded account into draft fields. Saving checks the name length, sends the
 * update in the composition's coroutine scope, tells the caller the new name and reloads. Private
 * helpers draw the status text, the round action chips and the labelled single-line input fields.
 */
package com.zentefen.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.rounded.Logout
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material.icons.rounded.ErrorOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zentefen.app.api.ApiClient
import com.zentefen.app.ui.components.ConfirmDialog
import com.zentefen.app.ui.components.SkeletonBalanceCard
import com.zentefen.app.ui.components.noRippleClick
import com.zentefen.app.digits
import com.zentefen.app.ui.icons.ZentefenIcons
import com.zentefen.app.ui.theme.LocalZentefenColors
import com.zentefen.app.ui.theme.ZentefenColors
import com.zentefen.app.ui.theme.vazir

import kotlinx.coroutines.launch

@Composable
internal fun AccountSection(
  fallbackName: String,
  onCredits: () -> Unit,
  onNameChanged: (String) -> Unit,
  onSignOut: () -> Unit = {},
) {
  val colors = LocalZentefenColors.current
  val scope = rememberCoroutineScope()
  // Each increment restarts the `LaunchedEffect` keyed on this value. The first composition runs
  // it once with 0.
  var reloadKey by remember { mutableIntStateOf(0) }
  // `account` and `loadError` both null means the first fetch has not finished yet. That state
  // selects the skeleton card further down.
  var account by remember { mutableStateOf<AccountSnapshot?>(null) }
  var loadError by remember { mutableStateOf<String?>(null) }
  var isEditing by remember { mutableStateOf(false) }
  var draftName by remember { mutableStateOf("") }
  var draftPhone by remember { mutableStateOf("") }
  var isSaving by remember { mutableStateOf(false) }
  var statusMessage by remember { mutableStateOf<String?>(null) }
  var formError by remember { mutableStateOf<String?>(null) }

  // `account` is not cleared before a refetch, so the previous data stays on screen until the new
  // result replaces it.
  LaunchedEffect(reloadKey) {
    val result = ApiClient.me()
    // Any response without a "user" object counts as a failure, even if the request itself
    // succeeded.
    val user = result.json?.optJSONObject("user")
    if (user != null) {
      account =
        AccountSnapshot(
          fullname = user.optString("fullname").orEmpty().ifBlank { fallbackName },
          phone = user.optString("phone").orEmpty(),
          credits = user.optInt("credits"),
          role = user.optString("role").orEmpty(),
        )
      loadError = null
    } else {
      // Clearing `account` makes the header show `fallbackName` and the default role again. The
      // balance card then shows 0 credits next to the error row.
      account = null
      loadError = result.message ?: "اطلاعات حساب به‌روز نشد. دوباره تلاش کنید."
    }
  }

  // Seeds the drafts from the last loaded account, or from `fallbackName` if nothing has loaded.
  // It clears the previous save message so it does not linger while editing.
  fun beginEdit() {
    draftName = account?.fullname ?: fallbackName
    draftPhone = account?.phone.orEmpty()
    formError = null
    statusMessage = null
    isEditing = true
  }

  // Drafts are left as they are. The next `beginEdit` overwrites them.
  fun cancelEdit() {
    isEditing = false
    formError = null
  }

  // Only the name is validated. After trimming it needs at least 3 characters: "  Al " trims to
  // "Al", which is 2, so it is rejected and no request is sent. The phone is sent trimmed, even if
  // empty.
  fun save() {
    val fullname = draftName.trim()
    val phone = draftPhone.trim()
    if (fullname.length < 3) {
      formError = "نام و نام خانوادگی باید حداقل ۳ حرف باشد."
      return
    }

    formError = null
    // While `isSaving` is true both chips render unselected and lose their click handler. This
    // blocks a second save or a cancel during the request.
    isSaving = true
    scope.launch {
      val result = ApiClient.updateProfile(fullname, phone)
      isSaving = false
      // On success this shows the server message if there is one, otherwise the default text. On
      // failure it holds the server message or null, but `formError`, set next, outranks it in the
      // status area.
      statusMessage = result.message ?: "اطلاعات حساب به‌روزرسانی شد.".takeIf { result.ok }
      formError = if (!result.ok) result.message ?: "به‌روزرسانی اطلاعات انجام نشد." else null
      if (result.ok) {
        isEditing = false
        // The caller receives the trimmed name before the reload finishes. Incrementing
        // `reloadKey` then refetches, so phone, role and credits come from the server.
        onNameChanged(fullname)
        reloadKey += 1
      }
    }
  }

  // Name and role with edit actions; the editable fields appear while editing.
  SettingsCard {
    Row(
      modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      Column(modifier = Modifier.weight(1f)) {
        Text(
          text = account?.fullname ?: fallbackName,
          color = colors.ink,
          style =
            TextStyle(
              fontSize = 15.sp,
              fontWeight = FontWeight.W700,
              fontFamily = vazir,
              textDirection = TextDirection.Rtl,
            ),
        )
        Text(
          text = account?.role?.takeIf(String::isNotBlank) ?: "کاربر تارسیمو",
          color = colors.muted,
          style =
            TextStyle(
              fontSize = 11.sp,
              fontWeight = FontWeight.W400,
              fontFamily = vazir,
              textDirection = TextDirection.Rtl,
            ),
        )
      }
      if (isEditing) {
        // Check and close both stay visible during a save. `selected` only dims them and disables
        // their clicks.
        ActionChip(icon = Icons.Rounded.Check, selected = !isSaving, onClick = ::save)
        Spacer(Modifier.width(6.dp))
        ActionChip(icon = Icons.Rounded.Close, selected = !isSaving, onClick = ::cancelEdit)
      } else {
        ActionChip(icon = Icons.Rounded.Edit, onClick = ::beginEdit)
      }
    }
    // Editing each field also clears `formError`, so a validation message disappears as soon as
    // the user types.
    if (isEditing) {
      ProfileField(
        label = "نام و نام خانوادگی",
        value = draftName,
        onValueChange = {
          draftName = it
          formError = null
        },
        isLtr = false,
        keyboardType = KeyboardType.Text,
      )
      ProfileField(
        label = "شماره موبایل",
        value = draftPhone,
        onValueChange = {
          draftPhone = it
          formError = null
        },
        isLtr = true,
        keyboardType = KeyboardType.Phone,
      )
    }
  }

  Spacer(Modifier.height(10.dp))

  // The skeleton appears only while the first load is pending. After a failed load the real card
  // is shown with credits defaulting to 0.
  if (account == null && loadError == null) {
    SkeletonBalanceCard()
    Spacer(Modifier.height(10.dp))
  } else {
    SettingsCard {
      AccountBalanceCard(colors = colors, credits = account?.credits ?: 0, onCreditsClick = onCredits)
    }
  }

  Spacer(Modifier.height(22.dp))
  var showSignOutConfirm by remember { mutableStateOf(false) }
  SettingsCard {
    SettingRow(
      iconSlot = {
        Icon(
          imageVector = Icons.AutoMirrored.Rounded.Logout,
          contentDescription = null,
          tint = colors.ink,
        )
      },
      title = "خروج از حساب",
      subtitle = "برای ورود دوباره به شماره و رمز نیاز دارید",
      onClick = { showSignOutConfirm = true },
      endSlot = {
        Icon(
          imageVector = Icons.AutoMirrored.Rounded.KeyboardArrowLeft,
          contentDescription = null,
          tint = LocalZentefenColors.current.muted,
        )
      },
    )
  }
  // The dialog closes itself before calling `onSignOut`, so it does not show again if this
  // composable stays on screen.
  if (showSignOutConfirm) {
    ConfirmDialog(title = "خروج از حساب",
      message = "نشست شما بسته می‌شود و برای ورود دوباره باید شماره و رمز را وارد کنید.",
      confirmText = "خروج", dismissText = "انصراف",
      onConfirm = { showSignOutConfirm = false; onSignOut() },
      onDismiss = { showSignOutConfirm = false })
  }

  // At most one message is shown, with priority `formError`, then `statusMessage`, then
  // `loadError`. The retry row therefore appears only when neither of the other two messages is
  // set.
  if (formError != null) {
    StatusLine(message = formError.orEmpty())
  } else if (statusMessage != null) {
    StatusLine(message = statusMessage.orEmpty())
  } else if (loadError != null) {
    SettingsCard {
      SettingRow(
        iconSlot = {
          Icon(
            imageVector = Icons.Rounded.ErrorOutline,
            contentDescription = null,
            tint = colors.muted,
          )
        },
        title = "دریافت اطلاعات حساب ناموفق بود",
        subtitle = "برای تلاش دوباره ضربه بزنید",
        onClick = { reloadKey += 1 },
        endSlot = {
          Text(
            text = "تلاش دوباره",
            color = LocalZentefenColors.current.ink,
            style =
              TextStyle(
                fontSize = 11.sp,
                fontWeight = FontWeight.W700,
                fontFamily = vazir,
                textDirection = TextDirection.Rtl,
              ),
          )
        },
      )
    }
    StatusLine(message = loadError.orEmpty())
  }
}

/**
 * Full-width, small, muted right-to-left text used for validation, save and load messages below
 * the cards.
 */
@Composable
private fun StatusLine(message: String) {
  val colors = LocalZentefenColors.current
  Text(
    text = message,
    modifier = Modifier.fillMaxWidth().padding(start = 4.dp, top = 8.dp, end = 4.dp),
    color = colors.muted,
    style =
      TextStyle(
        fontSize = 10.5.sp,
        fontWeight = FontWeight.W400,
        fontFamily = vazir,
        textDirection = TextDirection.Rtl,
        lineHeight = 16.sp,
      ),
  )
}

/**
 * 30 dp circular icon button. With `selected` false it gets the `paper2` background, a muted icon
 * and no click modifier, so it does nothing when tapped. The edit chip relies on the default
 * `true`.
 */
@Composable
internal fun ActionChip(
  icon: ImageVector,
  selected: Boolean = true,
  onClick: () -> Unit,
) {
  val colors = LocalZentefenColors.current
  Box(
    modifier =
      Modifier
        .size(30.dp)
        .clip(CircleShape)
        .background(if (selected) colors.accentSoft else colors.paper2)
        .then(if (selected) Modifier.noRippleClick(onClick = onClick) else Modifier),
    contentAlignment = Alignment.Center,
  ) {
    Icon(
      imageVector = icon,
      contentDescription = null,
      modifier = Modifier.size(15.dp),
      tint = if (selected) colors.accent else colors.muted,
    )
  }
}

/**
 * Label above a 46 dp rounded single-line input. `isLtr` switches only the typed text direction,
 * for example so phone digits run left to right, while the label stays right to left. The field
 * keeps no state of its own: `value` and `onValueChange` come from `AccountSection`.
 */
@Composable
internal fun ProfileField(
  label: String,
  value: String,
  onValueChange: (String) -> Unit,
  isLtr: Boolean,
  keyboardType: KeyboardType,
) {
  val colors = LocalZentefenColors.current
  Column(
    modifier =
      Modifier
        .fillMaxWidth()
        .padding(horizontal = 12.dp, vertical = 8.dp),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start,
  ) {
    Text(
      text = label,
      color = colors.muted,
      style =
        TextStyle(
          fontFamily = vazir,
          fontWeight = FontWeight.W500,
          fontSize = 11.sp,
          textDirection = TextDirection.Rtl,
        ),
    )
    Spacer(Modifier.height(5.dp))
    // `BasicTextField` draws no background or padding, so this `Box` supplies the rounded fill and
    // inner spacing and centres the text vertically.
    Box(
      modifier =
        Modifier
          .fillMaxWidth()
          .height(46.dp)
          .clip(RoundedCornerShape(12.dp))
          .background(colors.paper2)
          .padding(horizontal = 12.dp),
      contentAlignment = Alignment.CenterStart,
    ) {
      BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        textStyle =
          TextStyle(
            color = colors.ink,
            fontSize = 15.sp,
            fontWeight = FontWeight.W500,
            fontFamily = vazir,
            textDirection = if (isLtr) TextDirection.Ltr else TextDirection.Rtl,
          ),
        keyboardOptions =
          KeyboardOptions(
            keyboardType = keyboardType,
            imeAction = ImeAction.Next,
          ),
        singleLine = true,
        cursorBrush = SolidColor(colors.accent),
      )
    }
  }
}

/** Remaining credits as a row that opens the credits screen. */
@Composable
internal fun AccountBalanceCard(colors: ZentefenColors, credits: Int, onCreditsClick: () -> Unit) =
  SettingRow(
    iconSlot = { Icon(ZentefenIcons.scale, null, Modifier.size(18.dp), tint = colors.ink) },
    title = "اعتبار باقی‌مانده",
    subtitle = "${credits.toString().digits()} واحد",
    onClick = onCreditsClick,
    endSlot = { ChevronChip() },
  )
