/*
 * Renders a grid card's body as a composable function object whose invoke lays out a full-size,
 * padded column centred both ways: an optional image with a gap under it, a bold centred title,
 * then an optional grey description after its own gap. Every size, gap and text comes from the
 * constructor, and the two Boolean flags choose which optional parts appear.
 */
package com.dorberix.ui.screens

import androidx.annotation.DrawableRes
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp

/**
 * Card content of a grid item: optional icon, title and optional description.
 */
private class GridItemContent(
    private val pad: androidx.compose.ui.unit.Dp,
    private val showIcon: Boolean,
    @DrawableRes private val iconRes: Int,
    private val title: String,
    private val iconSize: androidx.compose.ui.unit.Dp,
    private val iconGap: androidx.compose.ui.unit.Dp,
    private val titleSize: androidx.compose.ui.unit.TextUnit,
    private val showDesc: Boolean,
    private val descGap: androidx.compose.ui.unit.Dp,
    private val descSize: androidx.compose.ui.unit.TextUnit,
    private val desc: String
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(columnScope: ColumnScope) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(pad),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Icon (only shown if showIcon)
            if (showIcon) {
                // The title doubles as the image's content description, so accessibility services
                // read the same text shown below it.
                Image(
                    painter = painterResource(id = iconRes),
                    contentDescription = title,
                    modifier = Modifier.size(iconSize)
                )
                // This gap sits inside the icon branch, so hiding the icon also drops its spacing.
                Spacer(modifier = Modifier.height(iconGap))
            }

            // Title
            Text(
                text = title,
                fontSize = titleSize,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center
            )

            // Description
            if (showDesc) {
                // This gap comes only with the description, so a title-only card has no trailing
                // space.
                Spacer(modifier = Modifier.height(descGap))
                // Line height is 1.2 times the font size, e.g. a 12 sp description gets 14.4 sp
                // lines.
                Text(
                    text = desc,
                    color = Color.Gray,
                    fontSize = descSize,
                    textAlign = TextAlign.Center,
                    lineHeight = (descSize.value * 1.2f).sp
                )
            }
        }
    }
}
