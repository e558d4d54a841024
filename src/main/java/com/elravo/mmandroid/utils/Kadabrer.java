/*
 * Scrambles the words of a phrase in the mode chosen with setMode: mirroring the letters, moving
 * the last syllable to the front, swapping the first and last syllables, or shuffling letters at
 * random. shuffleString splits a phrase on spaces and sends each word through getAbrWord,
 * capitalizing only the first. getAbrWord cuts an apostrophe ending off through checkContentWorlds
 * and reattaches it afterwards. The mode, syllable length and partial results live in static
 * fields shared by all calls and reset at the start of each word.
 */
package com.elravo.mmandroid.utils;

public class Kadabrer
{

    public final static int MIRROR_MODE = 1, END_TO_BEGIN_MODE = 2, REPLACE_END_BEGIN_MODE = 3, SHUFFLE_MODE = 4;
    private static String lastPartWord = null;
    private static int mode;
    private static String _retWord = "";
    private static int lenSyllable = 2;

    /**
     * Stores the mode for the following words and returns a text describing it, or a not-found
     * text for values outside 1 to 4.
     */
    public static String setMode( int e )
    {
        mode = e;
        String retMode;
        switch(mode)
        {
            case MIRROR_MODE: retMode = "Режим №" + mode + ". Слова в зеркальном отражении."; break;
            case END_TO_BEGIN_MODE: retMode = "Режим №" + mode + ". Последний слог в начале слова, по 2 буквы."; break;
            case REPLACE_END_BEGIN_MODE: retMode = "Режим №" + mode + ". Последний слог в начале слова, первый слог в конце."; break;
            case SHUFFLE_MODE: retMode = "Режим №" + mode + ". Абсолютно случайная последовательность слогов."; break;
            default: retMode = "Нет такого режима!";
        }

        return retMode;
    }

    public static String[] shuffleArray(String[] wordArray)
    {
        String[] _retArray = new String[wordArray.length];
        for(int i = 0; i < wordArray.length; i++)
            _retArray[i] = shuffleString(wordArray[i]);

        return _retArray;
    }

    public static String shuffleString( final String word )
    {
        String[] _words_tmp = word.split(" ");

        final String[] _words = new String[_words_tmp.length];
        int j = 0;
        for(String _tw : _words_tmp) {
            _words[j] = getAbrWord(_tw, j == 0);
            j++;
        }

        return join(_words, " ");
    }

    /**
     * Appends the separator after every part, then trim drops the trailing one.
     */
    private static String join( String[] strs, String regex )
    {
        StringBuffer sb = new StringBuffer();

        for(String s: strs)
        {
            sb.append(s).append(regex);
        }

        return sb.toString().trim();
    }

    /**
     * A word with two apostrophes, such as a'bc'd, is reduced to its middle part, so only "bc" is
     * transformed. Example in END_TO_BEGIN_MODE: "hello" becomes "lo" + "hel" = "lohel", returned
     * as "Lohel" when it is the first word of a phrase.
     */
    private static String getAbrWord( String word , boolean changeCase)
    {
        String abrWord = word;
        try
        {
            _retWord = "";
            lastPartWord = null;
            lenSyllable = 2;

            if(word.split("'").length == 3)
                abrWord = getAbrWord(word.split("'")[1], changeCase);
            else
            {

                switch(mode)
                {
                    case MIRROR_MODE: // 1 режим
                        for(int i = 0; i < word.length(); i++)
                            _retWord = word.charAt(i) + _retWord;

                        break;
                    case END_TO_BEGIN_MODE: // 2-ой режим
                        word = checkContentWorlds(word);
                        _retWord = substr(word, word.length() - lenSyllable, lenSyllable) +
                                substr(word, 0, ( word.length() - lenSyllable ));

                        break;
                    case REPLACE_END_BEGIN_MODE: // 3 - ий режим
                        word = checkContentWorlds(word);
                        // Words of four or more letters swap their ends around the middle: "hello"
                        // gives "lo" + "l" + "he" = "lolhe". Shorter words get the
                        // END_TO_BEGIN_MODE result.
                        if(word.length() < 4)
                            _retWord = substr(word, word.length() - lenSyllable, lenSyllable) + substr(word, 0, ( word.length() - lenSyllable ));
                        else
                            _retWord = substr(word, word.length() - lenSyllable, lenSyllable) +
                                    substr(word, lenSyllable, (word.length() - lenSyllable*2)) +
                                    substr(word, 0, lenSyllable) ;

                        break;
                    case SHUFFLE_MODE: // рандомизация букв
                        word = checkContentWorlds(word);
                        // Each letter is prepended or appended with equal chance.
                        for(int i = 0; i < word.length(); i++) {
                            if(Math.random() > 0.5) _retWord = word.charAt(i) + _retWord;
                            else _retWord += word.charAt(i);
                        }
                        break;
                }

                // A shuffle equal to the input for words longer than two letters is shuffled again
                // (the other modes would repeat it). If every retry matches, the catch returns "".
                if(mode == SHUFFLE_MODE && _retWord.equals(word) && word.length() > 2) abrWord = getAbrWord(word, changeCase);
                else {
                    _retWord = _retWord.toLowerCase();
                    if(changeCase && _retWord.length() > 0) {
                        _retWord = _retWord.substring(0, 1).toUpperCase() + _retWord.substring(1);
                    }
                    if(lastPartWord != null) _retWord += lastPartWord;
                    abrWord = _retWord;
                }
            }

        }
        catch ( StackOverflowError er )
        {
            er.printStackTrace();
            abrWord  = "";
        }
        return  abrWord;
    }

    /**
     * Cuts the word before the letter that precedes the first apostrophe and keeps that tail for
     * reattaching: "don't" leaves "do", with "n't" saved. Words under three letters switch the
     * syllable length to one.
     */
    private static String checkContentWorlds(String word)
    {
        int indexChar = word.indexOf("'");

        if(indexChar != -1) {
            lastPartWord = word.substring( Math.max(0, indexChar - 1) );
            word = substr(word, 0, Math.max(0, indexChar - 1));
        }

        if(word.length() < 3) {
            lenSyllable = 1;

        }

        return word;
    }
    /**
     * Substring by start and length; when the range falls outside the string, the whole input
     * comes back unchanged.
     */
    private static String substr(String str, int start, int len)
    {
        int end = start + len;
        try {
            str = str.substring(start, end);
        } catch (IndexOutOfBoundsException ex ) {
            ex.printStackTrace();
        }
        return str;
    }

    // реализация функции sprintf()
    public static String sprintf(String text, String... arg) {
        // Fills %s and %d placeholders from left to right, one argument each, always taking
        // whichever comes first. A missing placeholder is given position 10000 so that the other
        // one wins. Example: ("%d of %s", "3", "7") gives "3 of 7". Arguments left over once no
        // placeholder remains are ignored.
        StringBuffer sb = new StringBuffer(text);
        for(int i = 0; i < arg.length; i++) {
            int _s = sb.indexOf("%s");
            int _d = sb.indexOf("%d");

            if(_s == -1 && _d == -1) break;

            if(_s == -1) _s = 10000;
            if(_d == -1) _d = 10000;


            int __indexStrAppend = (_s < _d) ? _s : _d;

            if(__indexStrAppend != Integer.MAX_VALUE) sb.replace(__indexStrAppend, __indexStrAppend + 2 /* длина %s, %d */, arg[i]);
        }

        return sb.toString();
    }


}
