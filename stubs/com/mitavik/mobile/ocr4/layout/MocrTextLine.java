// Stand-in for the maker's recognition engine (not served): a found line's characters, spaces
// between words included.
package com.mitavik.mobile.ocr4.layout;

import java.util.List;

public class MocrTextLine {
    private final List<MocrCharacter> characters;

    public MocrTextLine(List<MocrCharacter> characters) {
        this.characters = characters;
    }

    public List<MocrCharacter> getCharacters() {
        return characters;
    }
}
