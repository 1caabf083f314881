/*
 * Static helpers used across the app: decoding five XML character entities before printing,
 * starting toast messages on background threads, drawing digits and capital letters as seven-row
 * banners of '#' characters, word wrapping and centring text, caching the app's version name,
 * checking whether a package is installed, naming HTTP status codes, deleting files in the app
 * directory, reading the platform release number, splitting text on a regex while keeping the
 * delimiter, and showing an OK dialog. Most methods stand alone and keep no state. setAppVer must
 * run before getAppVer returns anything other than the empty string. SaveString, LoadString and
 * DeleteFile all resolve names against App.getAppDirectory(). SaveString and LoadString store one
 * String per file with Java object serialization, so such files are only meant to be read back
 * through LoadString.
 */
package ru.welrozo.rkmobwaiter4.utilities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.google.common.base.Strings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.welrozo.rkmobwaiter4.App;

/**
 * Контейнер вспомогательных инструментов-функций проекта
 */
public class Utilities {

    /**
     * Флаг необходимого преобразования строки для печати<br>
     * <b>true</b> - преобразование нужно, <b>false</b> - отсутствует
     * @param in - строка для печати
     * @return true - нужна обработка
     */
    public final static boolean checkReplaceBeforePrint(String in) {
        // The five entities tested here are the same five that replaceBeforePrint decodes, so a
        // false result means that method would return its input untouched. The first match returns
        // true, and the order only affects how quickly that happens. Matching is case-sensitive,
        // so "&QUOT;" gives false. A null argument throws NullPointerException at this first
        // indexOf.
        if (in.indexOf("&quot;") >= 0) return true;
        if (in.indexOf("&lt;") >= 0) return true;
        if (in.indexOf("&gt;") >= 0) return true;
        if (in.indexOf("&apos;") >= 0) return true;
        if (in.indexOf("&amp;") >= 0) return true;
        // Text with a bare ampersand, such as "Tom & Jerry", reaches this point and gives false,
        // because "& " matches none of the entity forms.
        return false;
    }

    /**
     * Функция приведения строки в соответствие с символами<br>
     * для последующей печати
     * @param in - строка для печати
     * @return - готовая строка к печати
     */
    public final static String replaceBeforePrint(String in) {
        // The tests below look at the original input, while the replacements are applied to out.
        // The result is the same as testing out, because only the final &amp; step can produce a
        // new '&'. No earlier step can create an entity that a later test would miss.
        String out = in;
        // replaceAll reads its first argument as a regular expression and its second as
        // replacement syntax. The entity patterns contain no metacharacters, so they match
        // literally. The replacement here is the two characters backslash and double quote. The
        // backslash escapes the quote, so the output gets a plain double quote: "&quot;OK&quot;"
        // becomes the word OK wrapped in double quotes.
        if (in.indexOf("&quot;") >= 0) out = out.replaceAll("&quot;", "\\\"");
        // "a &lt; b" becomes "a < b". The next step decodes &gt; the same way, so a full
        // "&lt;tag&gt;" comes out as "<tag>".
        if (in.indexOf("&lt;") >= 0) out = out.replaceAll("&lt;", "<");
        if (in.indexOf("&gt;") >= 0) out = out.replaceAll("&gt;", ">");
        // The Java literal "\'" is just an apostrophe. No backslash reaches replaceAll, so &apos;
        // decodes to a single quote.
        if (in.indexOf("&apos;") >= 0) out = out.replaceAll("&apos;", "\'");
        // This must stay the last replacement. If &amp; were decoded earlier, "&amp;lt;" would
        // become "&lt;" and then "<". In this order the text is decoded exactly one level, so
        // "&amp;lt;" comes out as "&lt;".
        if (in.indexOf("&amp;") >= 0) out = out.replaceAll("&amp;", "&");
        // When none of the five entities is present, no replaceAll runs and out is still the very
        // same object as in.
        return out;
    }

    /**
     * Функция показа всплывающего сообщения по строке<br>
     * в отдельном потоке
     * @param sMsg - строка-сообщение
     */
    public final static void ShowToast(final String sMsg) {
        // The new thread is started but no reference to it is kept. The call returns at once, and
        // the caller cannot wait for ShowToastRun or learn when it ends. Each call creates a fresh
        // thread; nothing is queued or reused.
        new Thread(new ShowToastRun(sMsg)).start();
    }

    /**
     * Функция показа длительного всплывающего сообщения по строке<br>
     * в отдельном потоке
     * @param sMsg - строка-сообщение
     */
    public final static void ShowLongToast(final String sMsg) {
        // Same pattern as ShowToast, but runs ShowLongToastRun on its own new thread per call.
        new Thread(new ShowLongToastRun(sMsg)).start();
    }

    /**
     * Функция конвертации строки из цифр и латинских заглавных букв<br>
     * в диалоговую строку с крупным шрифтом<br>
     * (начертание символов при этом <b>0</b>)
     * @param str - входная строка
     * @param length - ограничение по длине
     * @return - (String) горизонтально-центрированная строка-многоцифия
     */
    public static String str2strings(final String str, final int length) {
        // Delegates to the three-argument form with mode 0, the first of the two glyph sets.
        return str2strings(str, length, 0);
    }

    /**
     * Функция конвертации строки из цифр и латинских заглавных букв<br>
     * в диалоговую строку с крупным шрифтом
     * @param str - входная строка
     * @param length - ограничение по длине
     * @param mode - вариант начертания символов (0 или 1)
     * @return - (String) горизонтально-центрированная строка-многоцифия
     */
    public static String str2strings(final String str, final int length, final int mode) {
        // Резервируем память для строки результата
        StringBuilder sb = new StringBuilder();

        // Определяем исходную длину строки в символах
        int strlen = str.length();

        // Определяем отступ слева для горизонтально
        // центрированного размещения
        int offset = (length - (strlen * 6)) / 2;
        // Every slice appended below is exactly six characters, so strlen * 6 is the drawn width.
        // For length 40 and "12", (40 - 12) / 2 = 14 spaces of margin. Integer division drops an
        // odd remainder. If the text is wider than length, offset is negative and the loop below
        // runs zero times. Nothing is cut in that case; the rows are simply wider than length.
        String offsetStr = "";
        // The margin is built once and reused at the start of all seven rows, so every row shifts
        // by the same amount and the glyphs stay aligned.
        for (int i = 0; i < offset; i++) offsetStr += " ";

        // запоминаем позицию старта вывода
        int pos = 0;

        // Переводим указатель строки на новую линию
        sb.append("\n");

        // Динамически формируем строку для вывода в диалог
        // 7 строк на символ
        for (int i = 1; i <= 7; i++) {
            // Rows are drawn top to bottom, and each row walks the whole input again. pos must
            // therefore restart at 0 here. Without the reset, the second row would index past the
            // end and throw StringIndexOutOfBoundsException. Within a row, pos advances once per
            // character when mode is 0 or 1, so it tracks a.
            sb.append(offsetStr); pos = 0;
            for (int a = 0; a < strlen; a++) {
                // Mode 0 selects the first glyph set. A mode other than 0 or 1 matches neither
                // branch, pos never moves, and every row holds only the margin. The result is then
                // a blank block of eight line breaks.
                if (mode == 0)
                    switch (str.charAt(pos++)) {
                        // Each case appends one six-character slice for the current row i (1 to
                        // 7). The seven slices stacked vertically form the glyph. The leading
                        // space of every slice is the gap to the previous character. The hyphen
                        // draws only on row 3, above the vertical centre.
                        case '-':
                            if (i == 1) sb.append("      ");
                            else if (i == 2) sb.append("      ");
                            else if (i == 3) sb.append("  ### ");
                            else if (i == 4) sb.append("      ");
                            else if (i == 5) sb.append("      ");
                            else if (i == 6) sb.append("      ");
                            else if (i == 7) sb.append("      ");
                            break;
                        // The underscore draws only on row 7, so it sits on the baseline under the
                        // other glyphs.
                        case '_':
                            if (i == 1) sb.append("      ");
                            else if (i == 2) sb.append("      ");
                            else if (i == 3) sb.append("      ");
                            else if (i == 4) sb.append("      ");
                            else if (i == 5) sb.append("      ");
                            else if (i == 6) sb.append("      ");
                            else if (i == 7) sb.append(" #####");
                            break;
                        // In this set the crossbar of A is on row 4, the middle row. Mode 1 moves
                        // it up to row 3.
                        case 'A':
                            if (i == 1) sb.append("  ### ");
                            else if (i == 2) sb.append(" #   #");
                            else if (i == 3) sb.append(" #   #");
                            else if (i == 4) sb.append(" #####");
                            else if (i == 5) sb.append(" #   #");
                            else if (i == 6) sb.append(" #   #");
                            else if (i == 7) sb.append(" #   #");
                            break;
                        // B has its middle bar on row 4. The rows with a stroke only on the left,
                        // " #### ", leave the right column empty, which rounds the corners.
                        case 'B':
                            if (i == 1) sb.append(" #### ");
                            else if (i == 2) sb.append(" #   #");
                            else if (i == 3) sb.append(" #   #");
                            else if (i == 4) sb.append(" #### ");
                            else if (i == 5) sb.append(" #   #");
                            else if (i == 6) sb.append(" #   #");
                            else if (i == 7) sb.append(" #### ");
                            break;
                        // C is O with rows 3 to 5 open on the right.
                        case 'C':
                            if (i == 1) sb.append("  ### ");
                            else if (i == 2) sb.append(" #   #");
                            else if (i == 3) sb.append(" #    ");
                            else if (i == 4) sb.append(" #    ");
                            else if (i == 5) sb.append(" #    ");
                            else if (i == 6) sb.append(" #   #");
                            else if (i == 7) sb.append("  ### ");
                            break;
                        case 'D':
                            if (i == 1) sb.append(" #### ");
                            else if (i == 2) sb.append(" #   #");
                            else if (i == 3) sb.append(" #   #");
                            else if (i == 4) sb.append(" #   #");
                            else if (i == 5) sb.append(" #   #");
                            else if (i == 6) sb.append(" #   #");
                            else if (i == 7) sb.append(" #### ");
                            break;
                        case 'E':
                            if (i == 1) sb.append(" #####");
                            else if (i == 2) sb.append(" #    ");
                            else if (i == 3) sb.append(" #    ");
                            else if (i == 4) sb.append(" ###  ");
                            else if (i == 5) sb.append(" #    ");
                            else if (i == 6) sb.append(" #    ");
                            else if (i == 7) sb.append(" #####");
                            break;
                        case 'F':
                            if (i == 1) sb.append(" #####");
                            else if (i == 2) sb.append(" #    ");
                            else if (i == 3) sb.append(" #    ");
                            else if (i == 4) sb.append(" ###  ");
                            else if (i == 5) sb.append(" #    ");
                            else if (i == 6) sb.append(" #    ");
                            else if (i == 7) sb.append(" #    ");
                            break;
                        // G differs from C by the " #  ##" spur on row 4 and the closed right side
                        // on rows 5 and 6.
                        case 'G':
                            if (i == 1) sb.append("  ### ");
                            else if (i == 2) sb.append(" #    ");
                            else if (i == 3) sb.append(" #    ");
                            else if (i == 4) sb.append(" #  ##");
                            else if (i == 5) sb.append(" #   #");
                            else if (i == 6) sb.append(" #   #");
                            else if (i == 7) sb.append("  ### ");
                            break;
                        // H uses a full-width bar on row 4 to join the two posts.
                        case 'H':
                            if (i == 1) sb.append(" #   #");
                            else if (i == 2) sb.append(" #   #");
                            else if (i == 3) sb.append(" #   #");
                            else if (i == 4) sb.append(" #####");
                            else if (i == 5) sb.append(" #   #");
                            else if (i == 6) sb.append(" #   #");
                            else if (i == 7) sb.append(" #   #");
                            break;
                        case 'I':
                            if (i == 1) sb.append(" #####");
                            else if (i == 2) sb.append("   #  ");
                            else if (i == 3) sb.append("   #  ");
                            else if (i == 4) sb.append("   #  ");
                            else if (i == 5) sb.append("   #  ");
                            else if (i == 6) sb.append("   #  ");
                            else if (i == 7) sb.append(" #####");
                            break;
                        // J has only the right post for five rows and curls left on rows 6 and 7.
                        case 'J':
                            if (i == 1) sb.append("     #");
                            else if (i == 2) sb.append("     #");
                            else if (i == 3) sb.append("     #");
                            else if (i == 4) sb.append("     #");
                            else if (i == 5) sb.append("     #");
                            else if (i == 6) sb.append(" #   #");
                            else if (i == 7) sb.append("  ### ");
                            break;
                        case 'K':
                            if (i == 1) sb.append(" #   #");
                            else if (i == 2) sb.append(" #  # ");
                            else if (i == 3) sb.append(" ###  ");
                            else if (i == 4) sb.append(" #  # ");
                            else if (i == 5) sb.append(" #   #");
                            else if (i == 6) sb.append(" #   #");
                            else if (i == 7) sb.append(" #   #");
                            break;
                        case 'L':
                            if (i == 1) sb.append(" #    ");
                            else if (i == 2) sb.append(" #    ");
                            else if (i == 3) sb.append(" #    ");
                            else if (i == 4) sb.append(" #    ");
                            else if (i == 5) sb.append(" #    ");
                            else if (i == 6) sb.append(" #    ");
                            else if (i == 7) sb.append(" #####");
                            break;
                        // M and N both start with two posts. M closes its V shape by row 3, while
                        // N runs its diagonal from row 2 to row 4.
                        case 'M':
                            if (i == 1) sb.append(" #   #");
                            else if (i == 2) sb.append(" ## ##");
                            else if (i == 3) sb.append(" # # #");
                            else if (i == 4) sb.append(" #   #");
                            else if (i == 5) sb.append(" #   #");
                            else if (i == 6) sb.append(" #   #");
                            else if (i == 7) sb.append(" #   #");
                            break;
                        case 'N':
                            if (i == 1) sb.append(" #   #");
                            else if (i == 2) sb.append(" ##  #");
                            else if (i == 3) sb.append(" # # #");
                            else if (i == 4) sb.append(" #  ##");
                            else if (i == 5) sb.append(" #   #");
                            else if (i == 6) sb.append(" #   #");
                            else if (i == 7) sb.append(" #   #");
                            break;
                        case 'O':
                            if (i == 1) sb.append("  ### ");
                            else if (i == 2) sb.append(" #   #");
                            else if (i == 3) sb.append(" #   #");
                            else if (i == 4) sb.append(" #   #");
                            else if (i == 5) sb.append(" #   #");
                            else if (i == 6) sb.append(" #   #");
                            else if (i == 7) sb.append("  ### ");
                            break;
                        case 'P':
                            if (i == 1) sb.append(" #### ");
                            else if (i == 2) sb.append(" #   #");
                            else if (i == 3) sb.append(" #   #");
                            else if (i == 4) sb.append(" #### ");
                            else if (i == 5) sb.append(" #    ");
                            else if (i == 6) sb.append(" #    ");
                            else if (i == 7) sb.append(" #    ");
                            break;
                        // Q is O with the lower right replaced by a small tail on rows 6 and 7.
                        case 'Q':
                            if (i == 1) sb.append("  ### ");
                            else if (i == 2) sb.append(" #   #");
                            else if (i == 3) sb.append(" #   #");
                            else if (i == 4) sb.append(" #   #");
                            else if (i == 5) sb.append(" #   #");
                            else if (i == 6) sb.append(" #  # ");
                            else if (i == 7) sb.append("  ## #");
                            break;
                        case 'R':
                            if (i == 1) sb.append(" #### ");
                            else if (i == 2) sb.append(" #   #");
                            else if (i == 3) sb.append(" #   #");
                            else if (i == 4) sb.append(" #### ");
                            else if (i == 5) sb.append(" #   #");
                            else if (i == 6) sb.append(" #   #");
                            else if (i == 7) sb.append(" #   #");
                            break;
                        // In this set S has a rounded top and bottom and a centre stroke on row 4,
                        // the same layout as 8, but open on opposite sides in rows 3 and 5.
                        case 'S':
                            if (i == 1) sb.append("  ### ");
                            else if (i == 2) sb.append(" #   #");
                            else if (i == 3) sb.append(" #    ");
                            else if (i == 4) sb.append("  ### ");
                            else if (i == 5) sb.append("     #");
                            else if (i == 6) sb.append(" #   #");
                            else if (i == 7) sb.append("  ### ");
                            break;
                        case 'T':
                            if (i == 1) sb.append(" #####");
                            else if (i == 2) sb.append("   #  ");
                            else if (i == 3) sb.append("   #  ");
                            else if (i == 4) sb.append("   #  ");
                            else if (i == 5) sb.append("   #  ");
                            else if (i == 6) sb.append("   #  ");
                            else if (i == 7) sb.append("   #  ");
                            break;
                        case 'U':
                            if (i == 1) sb.append(" #   #");
                            else if (i == 2) sb.append(" #   #");
                            else if (i == 3) sb.append(" #   #");
                            else if (i == 4) sb.append(" #   #");
                            else if (i == 5) sb.append(" #   #");
                            else if (i == 6) sb.append(" #   #");
                            else if (i == 7) sb.append("  ### ");
                            break;
                        case 'V':
                            if (i == 1) sb.append(" #   #");
                            else if (i == 2) sb.append(" #   #");
                            else if (i == 3) sb.append(" #   #");
                            else if (i == 4) sb.append(" #   #");
                            else if (i == 5) sb.append("  # # ");
                            else if (i == 6) sb.append("  # # ");
                            else if (i == 7) sb.append("   #  ");
                            break;
                        // W is M drawn upside down, with its V on rows 5 and 6.
                        case 'W':
                            if (i == 1) sb.append(" #   #");
                            else if (i == 2) sb.append(" #   #");
                            else if (i == 3) sb.append(" #   #");
                            else if (i == 4) sb.append(" #   #");
                            else if (i == 5) sb.append(" # # #");
                            else if (i == 6) sb.append(" ## ##");
                            else if (i == 7) sb.append(" #   #");
                            break;
                        // X crosses on row 3 and keeps straight posts on rows 5 to 7, so it is not
                        // symmetric top to bottom.
                        case 'X':
                            if (i == 1) sb.append(" #   #");
                            else if (i == 2) sb.append("  # # ");
                            else if (i == 3) sb.append("   #  ");
                            else if (i == 4) sb.append("  # # ");
                            else if (i == 5) sb.append(" #   #");
                            else if (i == 6) sb.append(" #   #");
                            else if (i == 7) sb.append(" #   #");
                            break;
                        case 'Y':
                            if (i == 1) sb.append(" #   #");
                            else if (i == 2) sb.append("  # # ");
                            else if (i == 3) sb.append("   #  ");
                            else if (i == 4) sb.append("   #  ");
                            else if (i == 5) sb.append("   #  ");
                            else if (i == 6) sb.append("   #  ");
                            else if (i == 7) sb.append("   #  ");
                            break;
                        case 'Z':
                            if (i == 1) sb.append(" #####");
                            else if (i == 2) sb.append("     #");
                            else if (i == 3) sb.append("    # ");
                            else if (i == 4) sb.append("   #  ");
                            else if (i == 5) sb.append("  #   ");
                            else if (i == 6) sb.append(" #    ");
                            else if (i == 7) sb.append(" #####");
                            break;
                        // In mode 0, the digit 0 has exactly the same seven slices as the letter
                        // O, so the two cannot be told apart in the output. Mode 1 draws 0 as a
                        // box.
                        case '0':
                            if (i == 1) sb.append("  ### ");
                            else if (i == 2) sb.append(" #   #");
                            else if (i == 3) sb.append(" #   #");
                            else if (i == 4) sb.append(" #   #");
                            else if (i == 5) sb.append(" #   #");
                            else if (i == 6) sb.append(" #   #");
                            else if (i == 7) sb.append("  ### ");
                            break;
                        case '1':
                            if (i == 1) sb.append("   #  ");
                            else if (i == 2) sb.append("  ##  ");
                            else if (i == 3) sb.append("   #  ");
                            else if (i == 4) sb.append("   #  ");
                            else if (i == 5) sb.append("   #  ");
                            else if (i == 6) sb.append("   #  ");
                            else if (i == 7) sb.append(" #####");
                            break;
                        case '2':
                            if (i == 1) sb.append("  ### ");
                            else if (i == 2) sb.append(" #   #");
                            else if (i == 3) sb.append("     #");
                            else if (i == 4) sb.append("  ### ");
                            else if (i == 5) sb.append(" #    ");
                            else if (i == 6) sb.append(" #    ");
                            else if (i == 7) sb.append(" #####");
                            break;
                        case '3':
                            if (i == 1) sb.append(" #### ");
                            else if (i == 2) sb.append("     #");
                            else if (i == 3) sb.append("     #");
                            else if (i == 4) sb.append("  ### ");
                            else if (i == 5) sb.append("     #");
                            else if (i == 6) sb.append("     #");
                            else if (i == 7) sb.append(" #### ");
                            break;
                        // The digit 4 is the only glyph with an open diagonal start (rows 1 to 3)
                        // and a stem that stays in the fifth column.
                        case '4':
                            if (i == 1) sb.append("   ## ");
                            else if (i == 2) sb.append("  # # ");
                            else if (i == 3) sb.append(" #  # ");
                            else if (i == 4) sb.append(" #####");
                            else if (i == 5) sb.append("    # ");
                            else if (i == 6) sb.append("    # ");
                            else if (i == 7) sb.append("    # ");
                            break;
                        case '5':
                            if (i == 1) sb.append(" #####");
                            else if (i == 2) sb.append(" #    ");
                            else if (i == 3) sb.append(" #    ");
                            else if (i == 4) sb.append(" #### ");
                            else if (i == 5) sb.append("     #");
                            else if (i == 6) sb.append(" #   #");
                            else if (i == 7) sb.append("  ### ");
                            break;
                        case '6':
                            if (i == 1) sb.append("  ### ");
                            else if (i == 2) sb.append(" #    ");
                            else if (i == 3) sb.append(" #    ");
                            else if (i == 4) sb.append(" #### ");
                            else if (i == 5) sb.append(" #   #");
                            else if (i == 6) sb.append(" #   #");
                            else if (i == 7) sb.append("  ### ");
                            break;
                        case '7':
                            if (i == 1) sb.append(" #####");
                            else if (i == 2) sb.append("     #");
                            else if (i == 3) sb.append("    # ");
                            else if (i == 4) sb.append("   #  ");
                            else if (i == 5) sb.append("   #  ");
                            else if (i == 6) sb.append("   #  ");
                            else if (i == 7) sb.append("   #  ");
                            break;
                        case '8':
                            if (i == 1) sb.append("  ### ");
                            else if (i == 2) sb.append(" #   #");
                            else if (i == 3) sb.append(" #   #");
                            else if (i == 4) sb.append("  ### ");
                            else if (i == 5) sb.append(" #   #");
                            else if (i == 6) sb.append(" #   #");
                            else if (i == 7) sb.append("  ### ");
                            break;
                        case '9':
                            if (i == 1) sb.append("  ### ");
                            else if (i == 2) sb.append(" #   #");
                            else if (i == 3) sb.append(" #   #");
                            else if (i == 4) sb.append("  ####");
                            else if (i == 5) sb.append("     #");
                            else if (i == 6) sb.append("     #");
                            else if (i == 7) sb.append("  ### ");
                            break;
                        // Lower-case letters, spaces and any other character without a case above
                        // render as a blank cell of six spaces. This keeps the column width that
                        // the centring math assumes. Matching is case-sensitive, so callers must
                        // upper-case the input to get letters drawn.
                        default:
                            if (i == 1) sb.append("      ");
                            else if (i == 2) sb.append("      ");
                            else if (i == 3) sb.append("      ");
                            else if (i == 4) sb.append("      ");
                            else if (i == 5) sb.append("      ");
                            else if (i == 6) sb.append("      ");
                            else if (i == 7) sb.append("      ");
                    }

                // This is a separate if, not else-if. Because mode cannot be both 0 and 1, at most
                // one switch runs per character, and pos is advanced at most once per character.
                if (mode == 1)
                    switch (str.charAt(pos++)) {
                        // The second glyph set covers the same symbols as the first. Hyphen,
                        // underscore and most letters are identical. The differences are in the
                        // bar heights of some letters and in the shapes of most digits.
                        case '-':
                            if (i == 1) sb.append("      ");
                            else if (i == 2) sb.append("      ");
                            else if (i == 3) sb.append("  ### ");
                            else if (i == 4) sb.append("      ");
                            else if (i == 5) sb.append("      ");
                            else if (i == 6) sb.append("      ");
                            else if (i == 7) sb.append("      ");
                            break;
                        case '_':
                            if (i == 1) sb.append("      ");
                            else if (i == 2) sb.append("      ");
                            else if (i == 3) sb.append("      ");
                            else if (i == 4) sb.append("      ");
                            else if (i == 5) sb.append("      ");
                            else if (i == 6) sb.append("      ");
                            else if (i == 7) sb.append(" #####");
                            break;
                        // Here the crossbar of A sits on row 3 instead of row 4. The same shift
                        // applies to B, E, F, H, P and R, giving them a higher waist than in mode
                        // 0.
                        case 'A':
                            if (i == 1) sb.append("  ### ");
                            else if (i == 2) sb.append(" #   #");
                            else if (i == 3) sb.append(" #####");
                            else if (i == 4) sb.append(" #   #");
                            else if (i == 5) sb.append(" #   #");
                            else if (i == 6) sb.append(" #   #");
                            else if (i == 7) sb.append(" #   #");
                            break;
                        case 'B':
                            if (i == 1) sb.append(" #### ");
                            else if (i == 2) sb.append(" #   #");
                            else if (i == 3) sb.append(" #### ");
                            else if (i == 4) sb.append(" #   #");
                            else if (i == 5) sb.append(" #   #");
                            else if (i == 6) sb.append(" #   #");
                            else if (i == 7) sb.append(" #### ");
                            break;
                        case 'C':
                            if (i == 1) sb.append("  ### ");
                            else if (i == 2) sb.append(" #   #");
                            else if (i == 3) sb.append(" #    ");
                            else if (i == 4) sb.append(" #    ");
                            else if (i == 5) sb.append(" #    ");
                            else if (i == 6) sb.append(" #   #");
                            else if (i == 7) sb.append("  ### ");
                            break;
                        case 'D':
                            if (i == 1) sb.append(" #### ");
                            else if (i == 2) sb.append(" #   #");
                            else if (i == 3) sb.append(" #   #");
                            else if (i == 4) sb.append(" #   #");
                            else if (i == 5) sb.append(" #   #");
                            else if (i == 6) sb.append(" #   #");
                            else if (i == 7) sb.append(" #### ");
                            break;
                        case 'E':
                            if (i == 1) sb.append(" #####");
                            else if (i == 2) sb.append(" #    ");
                            else if (i == 3) sb.append(" ###  ");
                            else if (i == 4) sb.append(" #    ");
                            else if (i == 5) sb.append(" #    ");
                            else if (i == 6) sb.append(" #    ");
                            else if (i == 7) sb.append(" #####");
                            break;
                        case 'F':
                            if (i == 1) sb.append(" #####");
                            else if (i == 2) sb.append(" #    ");
                            else if (i == 3) sb.append(" ###  ");
                            else if (i == 4) sb.append(" #    ");
                            else if (i == 5) sb.append(" #    ");
                            else if (i == 6) sb.append(" #    ");
                            else if (i == 7) sb.append(" #    ");
                            break;
                        // G in this set opens with "  ####" and puts its spur on row 3, matching
                        // the raised bars of the other mode 1 letters.
                        case 'G':
                            if (i == 1) sb.append("  ####");
                            else if (i == 2) sb.append(" #    ");
                            else if (i == 3) sb.append(" #  ##");
                            else if (i == 4) sb.append(" #   #");
                            else if (i == 5) sb.append(" #   #");
                            else if (i == 6) sb.append(" #   #");
                            else if (i == 7) sb.append("  ### ");
                            break;
                        case 'H':
                            if (i == 1) sb.append(" #   #");
                            else if (i == 2) sb.append(" #   #");
                            else if (i == 3) sb.append(" #####");
                            else if (i == 4) sb.append(" #   #");
                            else if (i == 5) sb.append(" #   #");
                            else if (i == 6) sb.append(" #   #");
                            else if (i == 7) sb.append(" #   #");
                            break;
                        case 'I':
                            if (i == 1) sb.append("  ### ");
                            else if (i == 2) sb.append("   #  ");
                            else if (i == 3) sb.append("   #  ");
                            else if (i == 4) sb.append("   #  ");
                            else if (i == 5) sb.append("   #  ");
                            else if (i == 6) sb.append("   #  ");
                            else if (i == 7) sb.append("  ### ");
                            break;
                        case 'J':
                            if (i == 1) sb.append("     #");
                            else if (i == 2) sb.append("     #");
                            else if (i == 3) sb.append("     #");
                            else if (i == 4) sb.append("     #");
                            else if (i == 5) sb.append("     #");
                            else if (i == 6) sb.append(" #   #");
                            else if (i == 7) sb.append("  ### ");
                            break;
                        case 'K':
                            if (i == 1) sb.append(" #   #");
                            else if (i == 2) sb.append(" #  # ");
                            else if (i == 3) sb.append(" ###  ");
                            else if (i == 4) sb.append(" #  # ");
                            else if (i == 5) sb.append(" #   #");
                            else if (i == 6) sb.append(" #   #");
                            else if (i == 7) sb.append(" #   #");
                            break;
                        case 'L':
                            if (i == 1) sb.append(" #    ");
                            else if (i == 2) sb.append(" #    ");
                            else if (i == 3) sb.append(" #    ");
                            else if (i == 4) sb.append(" #    ");
                            else if (i == 5) sb.append(" #    ");
                            else if (i == 6) sb.append(" #    ");
                            else if (i == 7) sb.append(" #####");
                            break;
                        case 'M':
                            if (i == 1) sb.append(" #   #");
                            else if (i == 2) sb.append(" ## ##");
                            else if (i == 3) sb.append(" # # #");
                            else if (i == 4) sb.append(" #   #");
                            else if (i == 5) sb.append(" #   #");
                            else if (i == 6) sb.append(" #   #");
                            else if (i == 7) sb.append(" #   #");
                            break;
                        case 'N':
                            if (i == 1) sb.append(" #   #");
                            else if (i == 2) sb.append(" ##  #");
                            else if (i == 3) sb.append(" # # #");
                            else if (i == 4) sb.append(" #  ##");
                            else if (i == 5) sb.append(" #   #");
                            else if (i == 6) sb.append(" #   #");
                            else if (i == 7) sb.append(" #   #");
                            break;
                        case 'O':
                            if (i == 1) sb.append("  ### ");
                            else if (i == 2) sb.append(" #   #");
                            else if (i == 3) sb.append(" #   #");
                            else if (i == 4) sb.append(" #   #");
                            else if (i == 5) sb.append(" #   #");
                            else if (i == 6) sb.append(" #   #");
                            else if (i == 7) sb.append("  ### ");
                            break;
                        case 'P':
                            if (i == 1) sb.append(" #### ");
                            else if (i == 2) sb.append(" #   #");
                            else if (i == 3) sb.append(" #### ");
                            else if (i == 4) sb.append(" #    ");
                            else if (i == 5) sb.append(" #    ");
                            else if (i == 6) sb.append(" #    ");
                            else if (i == 7) sb.append(" #    ");
                            break;
                        case 'Q':
                            if (i == 1) sb.append("  ### ");
                            else if (i == 2) sb.append(" #   #");
                            else if (i == 3) sb.append(" #   #");
                            else if (i == 4) sb.append(" #   #");
                            else if (i == 5) sb.append(" #   #");
                            else if (i == 6) sb.append(" #  # ");
                            else if (i == 7) sb.append("  ## #");
                            break;
                        case 'R':
                            if (i == 1) sb.append(" #### ");
                            else if (i == 2) sb.append(" #   #");
                            else if (i == 3) sb.append(" #### ");
                            else if (i == 4) sb.append(" #   #");
                            else if (i == 5) sb.append(" #   #");
                            else if (i == 6) sb.append(" #   #");
                            else if (i == 7) sb.append(" #   #");
                            break;
                        // S here has its middle stroke on row 3 and a two-row right side on rows 4
                        // and 5. That keeps it distinct from the boxy mode 1 digit 5.
                        case 'S':
                            if (i == 1) sb.append("  ####");
                            else if (i == 2) sb.append(" #    ");
                            else if (i == 3) sb.append("  ### ");
                            else if (i == 4) sb.append("     #");
                            else if (i == 5) sb.append("     #");
                            else if (i == 6) sb.append(" #   #");
                            else if (i == 7) sb.append("  ### ");
                            break;
                        case 'T':
                            if (i == 1) sb.append(" #####");
                            else if (i == 2) sb.append("   #  ");
                            else if (i == 3) sb.append("   #  ");
                            else if (i == 4) sb.append("   #  ");
                            else if (i == 5) sb.append("   #  ");
                            else if (i == 6) sb.append("   #  ");
                            else if (i == 7) sb.append("   #  ");
                            break;
                        case 'U':
                            if (i == 1) sb.append(" #   #");
                            else if (i == 2) sb.append(" #   #");
                            else if (i == 3) sb.append(" #   #");
                            else if (i == 4) sb.append(" #   #");
                            else if (i == 5) sb.append(" #   #");
                            else if (i == 6) sb.append(" #   #");
                            else if (i == 7) sb.append("  ### ");
                            break;
                        case 'V':
                            if (i == 1) sb.append(" #   #");
                            else if (i == 2) sb.append(" #   #");
                            else if (i == 3) sb.append(" #   #");
                            else if (i == 4) sb.append(" #   #");
                            else if (i == 5) sb.append("  # # ");
                            else if (i == 6) sb.append("  # # ");
                            else if (i == 7) sb.append("   #  ");
                            break;
                        case 'W':
                            if (i == 1) sb.append(" #   #");
                            else if (i == 2) sb.append(" #   #");
                            else if (i == 3) sb.append(" #   #");
                            else if (i == 4) sb.append(" #   #");
                            else if (i == 5) sb.append(" # # #");
                            else if (i == 6) sb.append(" ## ##");
                            else if (i == 7) sb.append(" #   #");
                            break;
                        case 'X':
                            if (i == 1) sb.append(" #   #");
                            else if (i == 2) sb.append("  # # ");
                            else if (i == 3) sb.append("   #  ");
                            else if (i == 4) sb.append("  # # ");
                            else if (i == 5) sb.append(" #   #");
                            else if (i == 6) sb.append(" #   #");
                            else if (i == 7) sb.append(" #   #");
                            break;
                        case 'Y':
                            if (i == 1) sb.append(" #   #");
                            else if (i == 2) sb.append("  # # ");
                            else if (i == 3) sb.append("   #  ");
                            else if (i == 4) sb.append("   #  ");
                            else if (i == 5) sb.append("   #  ");
                            else if (i == 6) sb.append("   #  ");
                            else if (i == 7) sb.append("   #  ");
                            break;
                        case 'Z':
                            if (i == 1) sb.append(" #####");
                            else if (i == 2) sb.append("     #");
                            else if (i == 3) sb.append("    # ");
                            else if (i == 4) sb.append("   #  ");
                            else if (i == 5) sb.append("  #   ");
                            else if (i == 6) sb.append(" #    ");
                            else if (i == 7) sb.append(" #####");
                            break;
                        // Digits in this set are boxy. 0, 2, 3, 5, 6, 8 and 9 use full-width #####
                        // bars on the top and bottom rows, instead of the rounded "  ### " bars of
                        // mode 0. 0 therefore no longer looks like O.
                        case '0':
                            if (i == 1) sb.append(" #####");
                            else if (i == 2) sb.append(" #   #");
                            else if (i == 3) sb.append(" #   #");
                            else if (i == 4) sb.append(" #   #");
                            else if (i == 5) sb.append(" #   #");
                            else if (i == 6) sb.append(" #   #");
                            else if (i == 7) sb.append(" #####");
                            break;
                        // The digits 1, 4 and 7 have the same slices in both sets.
                        case '1':
                            if (i == 1) sb.append("   #  ");
                            else if (i == 2) sb.append("  ##  ");
                            else if (i == 3) sb.append("   #  ");
                            else if (i == 4) sb.append("   #  ");
                            else if (i == 5) sb.append("   #  ");
                            else if (i == 6) sb.append("   #  ");
                            else if (i == 7) sb.append(" #####");
                            break;
                        // The digit 2 gains a full middle bar on row 4 in this set, so its shape
                        // is a squared zigzag.
                        case '2':
                            if (i == 1) sb.append(" #####");
                            else if (i == 2) sb.append(" #   #");
                            else if (i == 3) sb.append("     #");
                            else if (i == 4) sb.append(" #####");
                            else if (i == 5) sb.append(" #    ");
                            else if (i == 6) sb.append(" #    ");
                            else if (i == 7) sb.append(" #####");
                            break;
                        // The digit 3 keeps a short "   ###" middle bar on row 4. Its left column
                        // is marked on rows 2 and 6 in this set.
                        case '3':
                            if (i == 1) sb.append(" #####");
                            else if (i == 2) sb.append(" #   #");
                            else if (i == 3) sb.append("     #");
                            else if (i == 4) sb.append("   ###");
                            else if (i == 5) sb.append("     #");
                            else if (i == 6) sb.append(" #   #");
                            else if (i == 7) sb.append(" #####");
                            break;
                        case '4':
                            if (i == 1) sb.append("   ## ");
                            else if (i == 2) sb.append("  # # ");
                            else if (i == 3) sb.append(" #  # ");
                            else if (i == 4) sb.append(" #####");
                            else if (i == 5) sb.append("    # ");
                            else if (i == 6) sb.append("    # ");
                            else if (i == 7) sb.append("    # ");
                            break;
                        case '5':
                            if (i == 1) sb.append(" #####");
                            else if (i == 2) sb.append(" #    ");
                            else if (i == 3) sb.append(" #    ");
                            else if (i == 4) sb.append(" #####");
                            else if (i == 5) sb.append("     #");
                            else if (i == 6) sb.append("     #");
                            else if (i == 7) sb.append(" #####");
                            break;
                        case '6':
                            if (i == 1) sb.append(" #####");
                            else if (i == 2) sb.append(" #   #");
                            else if (i == 3) sb.append(" #    ");
                            else if (i == 4) sb.append(" #####");
                            else if (i == 5) sb.append(" #   #");
                            else if (i == 6) sb.append(" #   #");
                            else if (i == 7) sb.append(" #####");
                            break;
                        case '7':
                            if (i == 1) sb.append(" #####");
                            else if (i == 2) sb.append("     #");
                            else if (i == 3) sb.append("    # ");
                            else if (i == 4) sb.append("   #  ");
                            else if (i == 5) sb.append("   #  ");
                            else if (i == 6) sb.append("   #  ");
                            else if (i == 7) sb.append("   #  ");
                            break;
                        case '8':
                            if (i == 1) sb.append(" #####");
                            else if (i == 2) sb.append(" #   #");
                            else if (i == 3) sb.append(" #   #");
                            else if (i == 4) sb.append(" #####");
                            else if (i == 5) sb.append(" #   #");
                            else if (i == 6) sb.append(" #   #");
                            else if (i == 7) sb.append(" #####");
                            break;
                        case '9':
                            if (i == 1) sb.append(" #####");
                            else if (i == 2) sb.append(" #   #");
                            else if (i == 3) sb.append(" #   #");
                            else if (i == 4) sb.append(" #####");
                            else if (i == 5) sb.append("     #");
                            else if (i == 6) sb.append("     #");
                            else if (i == 7) sb.append(" #####");
                            break;
                        // Same blank six-space fallback as in mode 0, for any character not listed
                        // above.
                        default:
                            if (i == 1) sb.append("      ");
                            else if (i == 2) sb.append("      ");
                            else if (i == 3) sb.append("      ");
                            else if (i == 4) sb.append("      ");
                            else if (i == 5) sb.append("      ");
                            else if (i == 6) sb.append("      ");
                            else if (i == 7) sb.append("      ");
                    }
            }
            // Each of the seven rows ends with its own line break. The result is therefore the
            // leading break plus exactly seven text lines, eight line breaks in total.
            sb.append("\n");
        }

        // Возвращаем готовый результат
        return sb.toString();

    }

    /**
     * Функция разбивки текста на строки
     * @param str - исходный текст
     * @param length - длина разбивки
     * @return - массив строк требуемой длины
     */
    public final static ArrayList<String> splitText(final String str, final int length) {
        // Разбиваем строку на слова
        String[] elements = str.split(" ");

        // Создаём массив строк разбивки
        ArrayList<String> lines = new ArrayList<>();

        // Создаём пустую текущую строку
        String line = "";

        // Флаг новой строки
        boolean bNewLine = true;

        // Перебираем все элементы строки
        for (String element : elements) {
            // Если слово помещается в доступную длину - добавляем его к строке
            if ((line.length() + (element.length() + 1)) < length) {
                // bNewLine is true only for the first element, so only the first word is added
                // without a leading space. The strict < means a finished line has at most length -
                // 1 characters. Trace for "ab cd efgh" with length 10: "ab" fits (0 + 3 < 10),
                // then "ab cd" (2 + 3 < 10). "efgh" fails 5 + 5 < 10 and starts a new line, giving
                // ["ab cd", "efgh"].
                line += ((bNewLine) ? "" : " ") + element;
            } else {
                // If the very first word does not fit (its length plus one reaches length), line
                // is still empty at this point, and no empty line is added to the result. A word
                // longer than length is never cut; it goes on a line of its own and exceeds
                // length.
                if (line.length() > 0) lines.add(line);
                // The word that did not fit opens the next line on its own, without a leading
                // space.
                line = element;
            }
            // From here on, every appended word gets a separating space, including words that
            // follow a wrapped line. split(" ") keeps the empty strings between adjacent spaces
            // and appends them as an extra space. So "a  b" stays "a  b" on one line. Trailing
            // spaces are dropped by split.
            bNewLine = false;
        }
        // Добавили последнюю строку
        if (line.length() > 0) lines.add(line);

        // Возвращаем результат
        return lines;
    }

    /**
     * Функция центрирования строки<br>
     * путём вычисления отступа
     * @param SrcSymbols - исходная строка (точнее - длина)
     * @param targetLen - требуемая длина
     * @return - строка-отступ требуемого размера
     */
    public final static String perf(final int SrcSymbols, final int targetLen) {
        // определяем размер дополнения (половина от разницы)
        int pad = (targetLen - SrcSymbols) / 2;
        // возвращаем как строку (без дополнения + не менее 0)
        return (pad <= 0) ? "" : Strings.repeat(" ", pad);
    }

    // Версия приложения
    private static String _appver = "";
    /**
     * Функция для сохранения версии приложения
     * @param context - контекст вызывающего приложения
     */
    public static void setAppVer(final Context context) {
        // Stores the versionName of the calling app's own package in the shared _appver, which
        // getAppVer reads. Until this succeeds once, getAppVer returns the empty string.
        try {
            _appver = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // If the package cannot be found, _appver keeps whatever it held before (the empty
            // string on a first call). The caller gets no error.
            e.printStackTrace();
        }
    }
    /**
     * Функция получения запомненной версии приложения
     * @return - (String) строка версии приложения
     */
    public final static String getAppVer() {
        // Returns the cached value without querying the package manager, so it reflects the last
        // successful setAppVer call.
        return _appver;
    }

    /**
     * Функция определения установлено ли приложение с заданным именем пакета
     * @param context - контекст вызывающей активити
     * @param packname - имя пакета
     * @return (boolean) true - приложение установлено, false - отсутствует
     */
    public static boolean isAppExist(final Context context, final String packname) {
        // packname must be a full package name. It is passed straight to getPackageInfo with no
        // normalisation.
        PackageManager packageManager = context.getPackageManager();
        try {
            // Only whether getPackageInfo throws matters; the returned info is discarded.
            // NameNotFoundException is the one failure turned into false, so any other runtime
            // exception reaches the caller.
            packageManager.getPackageInfo(packname, PackageManager.GET_META_DATA);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            // Any name the package manager cannot resolve ends up here as false.
            return false;
        }
    }

    /**
     * Функция расшифровки ошибки канала HTTP
     * @param httpCode - (Integer) ошибка канала
     * @return - (String) текстовый комментарий к ошибке
     */
    public final static String getHTTPErrorCommentByErrorCode(final int httpCode) {
        // Maps a status code to a reason phrase through a plain switch. 200 and the 1xx codes have
        // no case and fall through to default, so 200 yields "200 Terminal HTTP command error".
        // The same happens for 420, 425, 427 and 430, which are not listed.
        switch (httpCode) {
            case 201: return "Created";
            case 202: return "Accepted";
            case 203: return "Non-Authoritative Information";
            case 204: return "No Content";
            case 205: return "Reset Content";
            case 206: return "Partial Content";
            case 207: return "Multi-Status";
            case 208: return "Already Reported";
            case 226: return "IM Used";
            case 300: return "Multiple Choices";
            case 301: return "Moved Permanently";
            case 302: return "Moved Temporarily";
            case 303: return "See Other";
            case 304: return "Not Modified";
            case 305: return "Use Proxy";
            // This text starts with a space and a dash instead of a phrase.
            case 306: return " — reserved";
            case 307: return "Temporary Redirect";
            case 308: return "Permanent Redirect";
            case 400: return "Bad Request";
            case 401: return "Unauthorized";
            case 402: return "Payment Required";
            case 403: return "Forbidden";
            case 404: return "Not Found";
            case 405: return "Method Not Allowed";
            case 406: return "Not Acceptable";
            case 407: return "Proxy Authentication Required";
            case 408: return "Request Timeout";
            case 409: return "Conflict";
            case 410: return "Gone";
            case 411: return "Length Required";
            case 412: return "Precondition Failed";
            case 413: return "Payload Too Large";
            case 414: return "URI Too Long";
            case 415: return "Unsupported Media Type";
            case 416: return "Range Not Satisfiable";
            case 417: return "Expectation Failed";
            case 418: return "I’m a teapot";
            case 419: return "Authentication Timeout";
            case 421: return "Misdirected Request";
            case 422: return "Unprocessable Entity";
            case 423: return "Locked";
            case 424: return "Failed Dependency";
            case 426: return "Upgrade Required";
            case 428: return "Precondition Required";
            case 429: return "Too Many Requests";
            case 431: return "Request Header Fields Too Large";
            case 449: return "Retry With";
            case 451: return "Unavailable For Legal Reasons";
            case 499: return "Client Closed Request";
            case 500: return "Internal Server Error";
            case 501: return "Not Implemented";
            case 502: return "Bad Gateway";
            case 503: return "Service Unavailable";
            case 504: return "Gateway Timeout";
            case 505: return "HTTP Version Not Supported";
            case 506: return "Variant Also Negotiates";
            case 507: return "Insufficient Storage";
            case 508: return "Loop Detected";
            case 509: return "Bandwidth Limit Exceeded";
            case 510: return "Not Extended";
            case 511: return "Network Authentication Required";
            // From 520 to 526 the returned text already begins with the code, unlike the cases
            // above. A caller that also prints the code itself would show it twice for these.
            case 520: return "520 Unknown Error";
            case 521: return "521 Web Server Is Down";
            case 522: return "522 Connection timed out";
            case 523: return "523 Origin Is Unreachable";
            case 524: return "524 A timeout occurred";
            case 525: return "525 SSL Handshake Failed";
            case 526: return "526 Invalid SSL Certificate";
            // Any unlisted value, including 0 and negative numbers, is placed in front of the
            // fixed suffix. For example, 600 gives "600 Terminal HTTP command error".
            default: return httpCode + " Terminal HTTP command error";
        }
    }

    /**
     * Функция сохранения строки в файл приложения
     * @param str - строка для сохранения
     * @param strFileName - имя файла
     */
    public final static boolean SaveString(final String str, final String strFileName) {
        // Открываем безопасный блок вывода в файл
        try {
            // Создали переходник на файл в рабочей директории с нужным именем
            File destFile = new File(App.getAppDirectory(), strFileName);
            // Открыли поток на запись
            try (FileOutputStream fos = new FileOutputStream(destFile)) {
                // Открыли поток сериализации
                ObjectOutputStream oos = new ObjectOutputStream(fos);
                // записали строку в файл
                oos.writeObject(str);
                // Закрыли поток сериализации
                oos.close();
                // Закрыли поток
                fos.close();
                // Вернули успешность экспорта
                return true;
            }
        } catch (IOException e) {
            // Вывели стек ошибки ввода-вывода
            e.printStackTrace();
            // Вернули неуспешный экспорт
            return false;
        } catch (Exception e) {
            // Вернули неуспешный экспорт
            return false;
        }
    }

    /**
     * Функция чтения строки по имени файла в приложении<br>
     * @param strFileName - имя файла
     * @return - строка сохраненнная в файле или null, если
     * файл не найден или какая-либо ошибка чтения /открытия файла в принципе
     */
    public final static String LoadString(final String strFileName) {
        // Открываем безопасный блок чтения файла
        try {
            // Создали переходник на файл в рабочей директории с нужным именем
            File destFile = new File(App.getAppDirectory(), strFileName);
            // Если такого файла НЕ существует
            if (!destFile.exists()) {
                // Вернули неуспешный импорт
                return null;
            } else {
                // Открыли поток на чтение
                try (FileInputStream fis = new FileInputStream(destFile)) {
                    // Открыли поток обратной сериализации
                    ObjectInputStream ois = new ObjectInputStream(fis);
                    // Получаем строку из файла
                    String str = (String) ois.readObject();
                    // Закрыли поток обратной сериализации
                    ois.close();
                    // Закрыли поток
                    fis.close();
                    // Вернули успешный результат - считанную строку
                    return str;
                }
            }
        } catch (IOException e) {
            // Ошибку ввода-вывода молча пропускаем
        } catch (ClassNotFoundException e) {
            // Вывели стек классов
            e.printStackTrace();
        } catch (Exception e) {
            // Вернули неуспешный импорт
            return null;
        }
        // Вернули неуспешный импорт
        return null;
    }

    /**
     * Функция удаления файла в приложении<br>
     * (если такой существует)
     * @param strFileName - имя файла
     */
    public final static boolean DeleteFile(final String strFileName) {
        // Resolves the name against App.getAppDirectory(), the same directory SaveString writes to
        // and LoadString reads from. Passing the same strFileName therefore removes that saved
        // string, and LoadString then returns null for it. The boolean from delete() is not
        // consulted. A true result means only that no exception was thrown, and a file that does
        // not exist also gives true.
        try {
            // Создали переходник на файл в рабочей директории с нужным именем
            File destFile = new File(App.getAppDirectory(), strFileName);
            // Если такой файл существует - удаляем
            if (destFile.exists()) destFile.delete();
            // Вернули успешное удаление
            return true;
        } catch (Exception e) {
            // Вернули неуспешное удаление
            return false;
        }
    }

    /**
     * Функция получения версии API
     * @return (int) версия API
     */
    public static int getAPIVerison() {
        // версия API
        Float fApiVersion = null;
        // Only NumberFormatException is caught. It leaves fApiVersion null, so the return falls
        // back to Build.VERSION.SDK_INT.
        try {
            // вытаскиваем строку для анализа (не более двух первых символов)
            String release = Build.VERSION.RELEASE;
            // Takes at most the first two characters of the release string, parses them as a float
            // and truncates the result to an int. "10" gives 10 and "9" gives 9. "8.1" becomes
            // "8.", which parses as 8.0 and gives 8. An empty release, or one starting with a
            // letter, fails to parse and falls back to SDK_INT. The value is the major release
            // number whenever it parses, which is not on the same scale as SDK_INT: release 10 is
            // SDK 29.
            String ver = release.substring(0, Math.min(2, release.length()));

            // пытаемся преобразоваться
            fApiVersion = new Float("" + ver);
        } catch (NumberFormatException e) {
            // на ошибке преобразования выведем стек ошибки
            e.printStackTrace();
        }

        // вернем значение
        return (fApiVersion != null) ? (int) fApiVersion.floatValue() : Build.VERSION.SDK_INT;
    }

    /**
     * Функция разбивки строки на элементы по указанному регулярному выражению<br>
     * Найденный разделитель остаётся в предыдущем элементе (с учётом смещения)
     * @param str - исходная строка
     * @param splitToken - регулярное выражение разбивки
     * @param posCorrect - смещение позиции фиксации тега
     * @return - массив строк, разбитых по разделителю<br>
     */
    public final static ArrayList<String> splitAndKeep(String str, String splitToken, int posCorrect){

        // The result holds consecutive pieces of str in their original order.
        ArrayList<String> arlRet = new ArrayList<>();

        int nStart = 0;
        // splitToken is compiled as a regular expression, so characters such as '.' or '|' must be
        // escaped to match literally. An invalid pattern throws PatternSyntaxException.
        Pattern p = Pattern.compile(splitToken);
        Matcher m = p.matcher(str);
        while (m.find()){
            // Each piece runs from the previous cut up to posCorrect characters before the end of
            // the match. With str "a;b;c" and ";", posCorrect 0 gives "a;", "b;", "c". posCorrect
            // 1 cuts right before each ';', giving "a", ";b", ";c". posCorrect should stay between
            // 0 and the match length. Outside that range the cut can fall before nStart or past
            // the end, and substring throws StringIndexOutOfBoundsException.
            arlRet.add(str.substring(nStart, m.end() - posCorrect));
            // The next piece starts exactly at this cut, so joining all pieces reproduces str with
            // no characters lost or repeated.
            nStart=m.end() - posCorrect;
        }

        // The tail after the last cut is added only when it is non-empty. With posCorrect 0 and
        // str ending in the delimiter, no empty last element appears. With no match at all, the
        // whole str is the single element. An empty str with a pattern that cannot match empty
        // text returns an empty list.
        if(nStart < str.length()) {
            arlRet.add(str.substring(nStart));
        }

        return arlRet;
    }

    /**
     * Функция показа информации
     * @param caller - callable activity
     * @param title - заголовок информации
     * @param message - текст информации
     */
    public static void showInfoDialog(final Activity caller, final String title, final String message) {
        // The dialog is built on caller and shown without returning a reference, so the caller
        // cannot dismiss or update it later. Building and showing a dialog needs the caller's UI
        // thread.
        try {
            // создаем диалог с сообщением
            AlertDialog.Builder dialog = new AlertDialog.Builder(caller);
            // A null title or message is passed through to the builder unchanged.
            dialog.setTitle(title);
            dialog.setMessage(message);

            // This OK button is the only way to close the dialog, because setCancelable(false)
            // below disables the back key and outside taps. The listener only dismisses the dialog
            // and sends nothing back to the caller.
            dialog.setPositiveButton("OK", (di, i) -> {
                // закрываем диалог
                di.dismiss();
            });
            // задаем отсутствие возврата
            dialog.setCancelable(false);
            // показываем диалог
            dialog.show();
        } catch (Exception e) {
            // Any failure while building or showing the dialog is printed and swallowed. The
            // method then returns normally, and no dialog appears.
            e.printStackTrace();
        }
    }

}
