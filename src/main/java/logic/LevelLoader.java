/*
 * Parses one level's text into parallel arrays. From them it builds the player at its spawn point,
 * one StageScreen per entry filed under its stage, a SceneBackdrop from the entry positions, and
 * one hazard widget per widget record. load has to run before draw or update, because actors,
 * actorsByStage and widgetsByStage stay null until it does. The player and backdrop live in static
 * fields, so hazard widgets read the same player through LevelLoader.player, and each load
 * replaces both.
 */
package logic;

import app.ui.GameCanvas;
import app.ui.TextLoader;
import app.ui.Widget;
import javax.microedition.lcdui.Graphics;

/**
 * Builds one level from a text resource: the player, the actors of each stage and the hazard
 * widgets of each stage. It then draws and updates only the stage named by RescueStage.currentStage, which is
 * 1-based, so stage 1 uses index 0.
 */
public final class LevelLoader {
    private TextLoader textLoader;
    /**
     * Holds just the player; it is drawn and updated apart from the per-stage rows.
     */
    private Actor[] actors;
    /**
     * Indexed by stage number minus one; a row stays null until an entry is added to it and then
     * grows by one for each add.
     */
    private Actor[][] actorsByStage;
    /**
     * Same layout as actorsByStage, holding the hazard widgets of each stage.
     */
    private Widget[][] widgetsByStage;
    public static Player2 player;
    public static SceneBackdrop backdrop;
    /**
     * Number of level entries read from the header by the most recent load.
     */
    public static int entryCount;

    public LevelLoader(GameCanvas canvas) {
        textLoader = new TextLoader();
    }

    /**
     * Paint order is stage widgets first, then the player, then the stage actors, so later items
     * cover earlier ones. A stage with no widgets or no actors keeps a null row, hence the null
     * checks.
     */
    public final void draw(Graphics graphics, int cameraX, int cameraY) {
        // Only the upper bound is checked, so currentStage must be at least 1 or the index -1
        // throws.
        if (RescueStage.currentStage - 1 < widgetsByStage.length && widgetsByStage[RescueStage.currentStage - 1] != null) {
            for (int i = 0; i < widgetsByStage[RescueStage.currentStage - 1].length; i++)
                widgetsByStage[RescueStage.currentStage - 1][i].draw(graphics, cameraX, cameraY);
        }
        for (int i = 0; i < actors.length; i++)
            actors[i].draw(graphics, cameraX, cameraY);

        if (RescueStage.currentStage - 1 < actorsByStage.length && actorsByStage[RescueStage.currentStage - 1] != null)
            for (int i = 0; i < actorsByStage[RescueStage.currentStage - 1].length; i++)
                actorsByStage[RescueStage.currentStage - 1][i].draw(graphics, cameraX, cameraY);

    }

    /**
     * Each update runs the player's startGame first, then the current stage's actors, then its
     * widgets, so widgets test against the player's position after the actors' step.
     */
    public final void update() {
        for (int i = 0; i < actors.length; i++)
            actors[i].startGame();

        if (RescueStage.currentStage - 1 < actorsByStage.length && actorsByStage[RescueStage.currentStage - 1] != null)
            for (int i = 0; i < actorsByStage[RescueStage.currentStage - 1].length; i++)
                actorsByStage[RescueStage.currentStage - 1][i].startGame();

        if (RescueStage.currentStage - 1 < widgetsByStage.length && widgetsByStage[RescueStage.currentStage - 1] != null) {
            for (int i = 0; i < widgetsByStage[RescueStage.currentStage - 1].length; i++)
                widgetsByStage[RescueStage.currentStage - 1][i].update();
        }
    }

    /**
     * Returns 1 whenever parsing completes; malformed data throws instead, such as
     * NumberFormatException from parseInt, or StringIndexOutOfBoundsException when a '@' is
     * missing and indexOf returns -1.
     */
    public final int load() {
        // Sections are separated by '@', values inside a section by ','
        String data = textLoader.loadText(RescueStage.stageIndex);
        // Section order is: header, spawn point, eleven entry columns, one line section per entry,
        // the widget count, then seven widget columns. Every section, the last included, needs its
        // closing '@'.
        int sep = data.indexOf("@", 0);
        String header = data.substring(0, sep);
        int comma = header.indexOf(",", 0);
        // The header is stageCount,count, e.g. "3,12" gives three stages and twelve entries;
        // stageCount sizes both per-stage tables.
        int stageCount = Integer.parseInt(header.substring(0, comma));
        int count = Integer.parseInt(header.substring(comma + 1, header.length()));
        entryCount = count;
        int end = data.indexOf("@", sep + 1);
        String segment = data.substring(sep + 1, end);
        comma = segment.indexOf(",", 0);
        // The spawn point is read as x,y and passed to the player unchanged.
        int spawnX = Integer.parseInt(segment.substring(0, comma));
        int spawnY = Integer.parseInt(segment.substring(comma + 1, segment.length()));
        // Parallel arrays with one slot per entry; a column that lists fewer values leaves the
        // rest at 0, false or null.
        int stageOf[] = new int[count];
        int reserved[] = new int[count];
        int posX[] = new int[count];
        int posY[] = new int[count];
        int kinds[] = new int[count];
        String poses[] = new String[count];
        boolean firstFlags[] = new boolean[count];
        boolean secondFlags[] = new boolean[count];
        boolean thirdFlags[] = new boolean[count];
        int modes[] = new int[count];
        int grades[] = new int[count];
        // Column 0 starts right after the spawn section's '@'; every later column starts one past
        // the '@' that pos rests on.
        int pos = end + 1;
        // Eleven columns, each holding one value per entry
        for (int column = 0; column < 11; column++) {
            String section;
            if (column == 0) {
                end = data.indexOf("@", pos);
                section = data.substring(pos, end);
            } else {
                end = data.indexOf("@", pos + 1);
                section = data.substring(pos + 1, end);
            }
            // pos now rests on this section's closing '@', which the next section skips with pos +
            // 1.
            pos = end;
            int cursor = 0;
            int row = 0;
            // cursor holds the index of the last comma read. When indexOf returns -1 after the
            // final value, the loop ends. Example: "4,7,9" yields 4, 7 and 9 into rows 0, 1 and 2,
            // and "4" yields 4 alone. An empty section leaves the whole column at its defaults.
            while (cursor < section.length() && cursor != -1) {
                String value;
                // The first value runs from index 0; later values start one past the comma that
                // cursor points at.
                if (cursor == 0) {
                    comma = section.indexOf(",", cursor);
                    value = section.substring(0, comma == -1 ? section.length() : comma);
                } else {
                    comma = section.indexOf(",", cursor + 1);
                    if (comma == -1) {
                        value = section.substring(cursor + 1, section.length());
                    } else {
                        value = section.substring(cursor + 1, comma);
                    }
                }
                cursor = comma;
                switch (column) {
                    case 0:
                        stageOf[row] = Integer.parseInt(value);
                        break;

                    case 1:
                        reserved[row] = Integer.parseInt(value);
                        break;

                    case 2:
                        posX[row] = Integer.parseInt(value);
                        break;

                    case 3:
                        posY[row] = Integer.parseInt(value);
                        break;

                    case 4:
                        kinds[row] = Integer.parseInt(value);
                        break;

                    case 5:
                        // Poses are matched as exact strings: 1, 2 and 3 pick fixed labels, and
                        // any other value leaves null for StageScreen.
                        if (value.equals("1")) {
                            poses[row] = "\u7AD9\u7ACB";
                            break;
                        }
                        if (value.equals("2")) {
                            poses[row] = "\u8E72\u5750";
                            break;
                        }
                        if (value.equals("3")) {
                            poses[row] = "\u76D8\u5750";
                        }
                        break;

                    case 6:
                        // These flags accept only exact 0 or 1; other text, even with a space,
                        // leaves the default false.
                        if (value.equals("0")) {
                            firstFlags[row] = false;
                            break;
                        }
                        if (value.equals("1")) {
                            firstFlags[row] = true;
                        }
                        break;

                    case 7:
                        if (value.equals("0")) {
                            secondFlags[row] = false;
                            break;
                        }
                        if (value.equals("1")) {
                            secondFlags[row] = true;
                        }
                        break;

                    case 8:
                        if (value.equals("0")) {
                            thirdFlags[row] = false;
                            break;
                        }
                        if (value.equals("1")) {
                            thirdFlags[row] = true;
                        }
                        break;

                    case 9:
                        // Modes 0 to 3 are taken as written and other text leaves 0; unlike
                        // columns 0 to 4, bad text here throws nothing.
                        if (value.equals("0")) {
                            modes[row] = 0;
                            break;
                        }
                        if (value.equals("1")) {
                            modes[row] = 1;
                            break;
                        }
                        if (value.equals("2")) {
                            modes[row] = 2;
                            break;
                        }
                        if (value.equals("3")) {
                            modes[row] = 3;
                        }
                        break;

                    case 10:
                        // Grades 0 to 10 are accepted the same way, so "11" or " 3" leaves 0.
                        if (value.equals("0")) {
                            grades[row] = 0;
                            break;
                        }
                        if (value.equals("1")) {
                            grades[row] = 1;
                            break;
                        }
                        if (value.equals("2")) {
                            grades[row] = 2;
                            break;
                        }
                        if (value.equals("3")) {
                            grades[row] = 3;
                            break;
                        }
                        if (value.equals("4")) {
                            grades[row] = 4;
                            break;
                        }
                        if (value.equals("5")) {
                            grades[row] = 5;
                            break;
                        }
                        if (value.equals("6")) {
                            grades[row] = 6;
                            break;
                        }
                        if (value.equals("7")) {
                            grades[row] = 7;
                            break;
                        }
                        if (value.equals("8")) {
                            grades[row] = 8;
                            break;
                        }
                        if (value.equals("9")) {
                            grades[row] = 9;
                            break;
                        }
                        if (value.equals("10")) {
                            grades[row] = 10;
                        }
                        break;
                }
                if (row < count)
                    row++;
            }
        }

        // One section per entry, lines separated by '$'
        String lines[][] = new String[count][];
        // Each entry's section holds its '$'-separated lines, read right after the eleventh
        // column.
        for (int entry = 0; entry < count; entry++) {
            int lineEnd = data.indexOf("@", pos + 1);
            String section = data.substring(pos + 1, lineEnd);
            // Splits on '$' like the comma loop above; a trailing '$' adds an empty line, e.g.
            // "a$b$" gives a, b and an empty string.
            for (int cursor = 0; cursor < section.length() && cursor != -1;) {
                String line;
                int dollar;
                if (cursor == 0) {
                    dollar = section.indexOf("$", cursor);
                    if (dollar == -1) {
                        line = section.substring(0, section.length());
                    } else {
                        line = section.substring(0, dollar);
                    }
                } else {
                    dollar = section.indexOf("$", cursor + 1);
                    if (dollar == -1) {
                        line = section.substring(cursor + 1, section.length());
                    } else {
                        line = section.substring(cursor + 1, dollar);
                    }
                }
                cursor = dollar;
                // The array is rebuilt one longer for each line, so the lines keep their file
                // order.
                if (lines[entry] == null) {
                    lines[entry] = new String[1];
                    lines[entry][0] = line;
                } else {
                    String previous[] = lines[entry];
                    lines[entry] = new String[previous.length + 1];
                    System.arraycopy(previous, 0, lines[entry], 0, previous.length);
                    lines[entry][previous.length] = line;
                }
            }

            // pos moves to this section's closing '@', so the next entry's section, or the widget
            // count, starts after it.
            pos = lineEnd;
        }

        // A new player is made on each load, replacing any earlier one in the static field.
        player = new Player2();
        player.placeAt(spawnX, spawnY);
        actors = new Actor[] {
            player
        };
        // stageOf values are 1-based and must lie between 1 and stageCount, or addStageActor
        // indexes out of range.
        actorsByStage = new Actor[stageCount][];
        // Entries are filed in file order, so within a stage they draw and update in that order.
        for (int entry = 0; entry < count; entry++) {
            StageScreen stage = new StageScreen(kinds[entry], poses[entry], posX[entry], posY[entry], firstFlags[entry], secondFlags[entry], lines[entry], thirdFlags[entry], modes[entry], grades[entry]);
            addStageActor(stage, stageOf[entry]);
        }

        int backdropX[] = new int[count];
        int backdropY[] = new int[count];
        // The backdrop gets its own copies of the entry positions rather than the parsed arrays.
        for (int entry = 0; entry < count; entry++) {
            backdropX[entry] = posX[entry];
            backdropY[entry] = posY[entry];
        }

        backdrop = new SceneBackdrop(backdropX, backdropY);
        // Widget records follow the last line section: first a count in its own section, then
        // seven comma lists.
        widgetsByStage = new Widget[stageCount][];
        end = data.indexOf("@", pos + 1);
        segment = data.substring(pos + 1, end);
        // The count sizes all seven widget columns and bounds the build loop below.
        int widgetCount = Integer.parseInt(segment);
        int widgetStage[] = new int[widgetCount];
        int widgetReserved[] = new int[widgetCount];
        int widgetX[] = new int[widgetCount];
        int widgetY[] = new int[widgetCount];
        int widgetTriggerY[] = new int[widgetCount];
        int widgetExtra[] = new int[widgetCount];
        int widgetType[] = new int[widgetCount];
        // Seven columns, each holding one value per widget
        for (int column = 0; column < 7; column++) {
            int next = data.indexOf("@", end + 1);
            segment = data.substring(end + 1, next);
            end = next;
            int cursor = 0;
            int row = 0;
            // This is the same comma split as the entry columns, but every value here goes through
            // parseInt, so a non-numeric value throws.
            while (cursor < segment.length() && cursor != -1) {
                String value;
                if (cursor == 0) {
                    comma = segment.indexOf(",", cursor);
                    value = segment.substring(0, comma == -1 ? segment.length() : comma);
                } else {
                    comma = segment.indexOf(",", cursor + 1);
                    if (comma == -1) {
                        value = segment.substring(cursor + 1, segment.length());
                    } else {
                        value = segment.substring(cursor + 1, comma);
                    }
                }
                cursor = comma;
                // The column order in the data is stage, reserved, x, y, trigger row, extra, type,
                // matching this table.
                int table[][] = {
                    widgetStage, widgetReserved, widgetX, widgetY, widgetTriggerY, widgetExtra, widgetType
                };
                table[column][row] = Integer.parseInt(value);
                if (row < widgetCount)
                    row++;
            }
        }

        Widget widget = null;
        for (int entry = 0; entry < widgetCount; entry++) {
            // Types 1 to 12 each pick one hazard class.
            switch (widgetType[entry]) {
                default:
                    break;

                case 1:
                    widget = new CollapseHazard();
                    break;

                case 2:
                    widget = new RockFallTrap();
                    break;

                case 3:
                    widget = new DisasterTrap();
                    break;

                case 4:
                    widget = new HouseCollapse();
                    break;

                case 5:
                    widget = new WaterPitTrap();
                    break;

                case 6:
                    widget = new WindTrap();
                    break;

                case 7:
                    widget = new MossTrap();
                    break;

                case 8:
                    widget = new FireTrap();
                    break;

                case 9:
                    widget = new WarningTrap();
                    break;

                case 10:
                    widget = new LavaPitTrap();
                    break;

                case 11:
                    widget = new CeilingTrap();
                    break;

                case 12:
                    widget = new FallingBeamTrap();
                    break;
            }
            // The traps shown take x and y as tile column and row and the third value as the
            // trigger row for their proximity test, so the order here must match setBounds.
            widget.setBounds(widgetX[entry], widgetY[entry], widgetTriggerY[entry], widgetStage[entry], widgetExtra[entry]);
            int stageIndex = widgetStage[entry];
            // Stage numbers are 1-based, so stage 1 goes in row 0; a row starts null and grows by
            // copying, which keeps widgets in file order.
            if (widgetsByStage[stageIndex - 1] == null) {
                widgetsByStage[stageIndex - 1] = new Widget[1];
                widgetsByStage[stageIndex - 1][0] = widget;
            } else {
                Widget previous[] = widgetsByStage[stageIndex - 1];
                widgetsByStage[stageIndex - 1] = new Widget[previous.length + 1];
                System.arraycopy(previous, 0, widgetsByStage[stageIndex - 1], 0, previous.length);
                widgetsByStage[stageIndex - 1][previous.length] = widget;
            }
        }

        return 1;
    }

    /**
     * Appends by copying into an array one longer, e.g. a row of two actors becomes three with the
     * new one last.
     */
    private void addStageActor(Actor actor, int stageIndex) {
        if (actorsByStage[stageIndex - 1] == null) {
            actorsByStage[stageIndex - 1] = new Actor[1];
            actorsByStage[stageIndex - 1][0] = actor;
        } else {
            Actor previous[] = actorsByStage[stageIndex - 1];
            actorsByStage[stageIndex - 1] = new Actor[previous.length + 1];
            System.arraycopy(previous, 0, actorsByStage[stageIndex - 1], 0, previous.length);
            actorsByStage[stageIndex - 1][previous.length] = actor;
        }
    }
}
