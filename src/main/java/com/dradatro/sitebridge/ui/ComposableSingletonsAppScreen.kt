/*
 * Holds fixed pieces of screen content as composable lambdas in one object, so callers pass the
 * same lambda instance on every recomposition instead of building a new one each time. The
 * receiver type of each lambda decides where it fits: RowScope lambdas go into button content
 * slots, LazyItemScope lambdas into lazy list items, and plain lambdas into label, placeholder or
 * icon slots. None of them takes parameters or reads state, so what each one draws never changes
 * between calls. Several entries draw the same text but are separate values, so editing one leaves
 * the others unchanged.
 */
package com.dradatro.sitebridge.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.QrCode
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Being internal, these lambdas are visible only within this module, and as vals of an object each
 * is created once, when the object is first accessed.
 */
internal object ComposableSingletonsAppScreen {
        /**
         * The white tint is fixed here, so this icon expects a dark background behind it;
         * accessibility services read the content description aloud.
         */
        val refreshIcon: @Composable (() -> Unit) = @Composable {
            Icon(imageVector = Icons.Filled.Refresh, contentDescription = "Refresh", tint = Color.White)
        }

        /**
         * An AutoMirrored icon flips horizontally in right-to-left layouts, so the arrow points
         * the right way in either direction.
         */
        val logoutIcon: @Composable (() -> Unit) = @Composable {
            Icon(imageVector = Icons.AutoMirrored.Filled.Logout, contentDescription = "Logout", tint = Color.White)
        }

        val refreshPageButtonText: @Composable (RowScope.() -> Unit) = @Composable {
            Text("Refresh page")
        }

        /**
         * Inside the RowScope the icon, a 6 dp gap and the label are laid out side by side, so the
         * button shows the icon first and then the text.
         */
        val qrButtonContent: @Composable (RowScope.() -> Unit) = @Composable {
            Icon(imageVector = Icons.Filled.QrCode, contentDescription = "QR")
            Spacer(modifier = Modifier.width(6.dp))
            Text("QR")
        }

        val redeemCodeLabel: @Composable (() -> Unit) = @Composable {
            Text("Redeem code")
        }

        val redeemButtonText: @Composable (RowScope.() -> Unit) = @Composable {
            Text("Redeem")
        }

        val nameLabel: @Composable (() -> Unit) = @Composable {
            Text("Name")
        }

        val usernameLabel: @Composable (() -> Unit) = @Composable {
            Text("Username")
        }

        val emailLabel: @Composable (() -> Unit) = @Composable {
            Text("Email")
        }

        val mobileLabel: @Composable (() -> Unit) = @Composable {
            Text("Mobile")
        }

        /**
         * This card is shown as a list item in place of documents and fills the row width. Its
         * container and text colors come from CardColor and MutedText, so changing those values
         * restyles this card too.
         */
        val emptyKnowledgeItem: @Composable (LazyItemScope.() -> Unit) = @Composable {
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(18.dp),
                colors = CardDefaults.cardColors(containerColor = CardColor)
            ) {
                Text("No knowledge documents yet", modifier = Modifier.padding(14.dp), color = MutedText)
            }
        }

        /**
         * This adds 12 dp of vertical space as a list item of its own rather than as padding on a
         * neighbouring item.
         */
        val itemSpacer: @Composable (LazyItemScope.() -> Unit) = @Composable {
            Spacer(modifier = Modifier.height(12.dp))
        }

        val searchPlaceholder: @Composable (() -> Unit) = @Composable {
            Text("Search visitor or page")
        }

        val searchButtonText: @Composable (RowScope.() -> Unit) = @Composable {
            Text("Search")
        }

        val replyLabel: @Composable (() -> Unit) = @Composable {
            Text("Reply")
        }

        val editButtonText: @Composable (RowScope.() -> Unit) = @Composable {
            Text("Edit")
        }

        val generateKbButtonText: @Composable (RowScope.() -> Unit) = @Composable {
            Text("Generate KB")
        }

        val deleteButtonText: @Composable (RowScope.() -> Unit) = @Composable {
            Text("Delete")
        }

        /**
         * It shows the same text as editButtonText but is a separate lambda, so either button's
         * label can change without affecting the other.
         */
        val touchEditButtonText: @Composable (RowScope.() -> Unit) = @Composable {
            Text("Edit")
        }

        val touchGenerateKbButtonText: @Composable (RowScope.() -> Unit) = @Composable {
            Text("Generate KB")
        }

        val touchDeleteButtonText: @Composable (RowScope.() -> Unit) = @Composable {
            Text("Delete")
        }

        val knowledgeDeleteButtonText: @Composable (RowScope.() -> Unit) = @Composable {
            Text("Delete")
        }

        val titleLabel: @Composable (() -> Unit) = @Composable {
            Text("Title")
        }

        val urlLabel: @Composable (() -> Unit) = @Composable {
            Text("URL")
        }

        val summaryLabel: @Composable (() -> Unit) = @Composable {
            Text("Summary")
        }

        val sortLabel: @Composable (() -> Unit) = @Composable {
            Text("Sort")
        }

        val saveButtonText: @Composable (RowScope.() -> Unit) = @Composable {
            Text("Save")
        }

        val cancelButtonText: @Composable (RowScope.() -> Unit) = @Composable {
            Text("Cancel")
        }

        /**
         * It repeats titleLabel's text as an independent value; the same holds for the other touch
         * entries and their counterparts.
         */
        val touchTitleLabel: @Composable (() -> Unit) = @Composable {
            Text("Title")
        }

        val valueLabel: @Composable (() -> Unit) = @Composable {
            Text("Value")
        }

        val touchSortLabel: @Composable (() -> Unit) = @Composable {
            Text("Sort")
        }

        val touchSaveButtonText: @Composable (RowScope.() -> Unit) = @Composable {
            Text("Save")
        }

        val touchCancelButtonText: @Composable (RowScope.() -> Unit) = @Composable {
            Text("Cancel")
        }

        val closeButtonText: @Composable (RowScope.() -> Unit) = @Composable {
            Text("Close")
        }
}
