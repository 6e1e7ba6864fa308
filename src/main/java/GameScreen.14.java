import javax.microedition.lcdui.Image;

public final class GameScreen extends Engine {

    private static boolean needsRefresh;
    private static int actionIndex;
    private static int extraIncome;
    private static short reservedCode = 0;
    private static boolean queued;
    private static byte[] levelData;
    private static int animationStep;
    private static boolean soundOn;
    private static boolean tutorialMode;
    private static int areaIndex;
    private static boolean waiting = false;
    private static int currentLevel;
    private static int currentIndex;
    private static short[] maxValues;
    private static int[] counts;
    public static short[] menuItems;
    private static int selectionIndex;
    // Triples of (lower bound, upper bound, step) looked up by progressValue
    private static short[] frameTable;
    private static short[] levelThresholds = { -4000, -2000, 250, 1250, 1700, 1905, 1980 };
    private static short[] levelThresholds2 = { -4000, -3500, -3000, -2000, 1000, 1100, 1200, 1500, 1800, 1900, 1950, 1998, 2020, 2040 };
    private static short[] stepValues = { 100, 200, 300, 400, 500, 600, 700 };
    private static short[] stepRates = { 3, 4, 20, 50, 90, 120, 130 };
    private static ObjectList unitList = new ObjectList();
    public static MapUnit selectedUnit = null;
    public static MapUnit hoveredUnit = null;
    public static Sprite[] spriteFrames = new Sprite[34];
    public static Image[] images = new Image[35];
    private static boolean overlayVisible = false;
    public static int[] spawnPoint = new int[4];
    public static int mapHeight;
    public static int mapWidth;
    public static int playerId;
    public static int currentSide;
    private static int bonusCount;
    public static int balance;
    public static int balanceTier;
    private static int baseIncome;
    private static int revenueTotal;
    public static int accumulated;
    private static int costTotal;
    private static int incomeTotal;
    private static int bonusCap;
    public static int elapsedTime;
    private static int progressValue;
    public static int difficulty2;
    private static boolean extraMode;
    private static int[] overlayColors = { -1711279828, -1711341568, -1727941833 };
    private static int currentItem = -1;
    private static int currentCost;
    private static short[] costTable;
    private static byte[] typeStats;
    private static byte[] delayTable;
    private static StringBuffer textBuffer;
    // Pairs of (mapped index, code)
    private static final byte[] opcodeTable;
    private static int[][] pathSlots;
    private static boolean[] unlocked;
    private static byte[][] mapRegions;
    private static boolean unitLocked;
    private static boolean allyNearby;
    private static int slotShift;
    private static int[] rowIndices;
    private static short[][] armyData;
    private static String[] labels;
    private static byte[] labelPanels;
    private static byte[] labelOwners;
    private static byte[] labelTypes;
    private static short[] labelTextIds;
    private static byte[] labelStyles;
    private static int messageCount;
    private static boolean messagePending;
    public static int cooldown;
    public static Panel activePanel;
    private static byte[] unitCosts;
    private static boolean turnAlert;
    private static byte[][] actionTable;
    private static boolean panelToggle;
    private static boolean stateActive;
    private static boolean unitsChanged;
    private static boolean slotsChanged;
    private static boolean hintShown;
    private static boolean helpShown;
    private static boolean statusDirty;
    private static boolean inputLocked;
    private static int difficulty;
    private static short[] sideOrder;
    private static boolean hasRecord;
    private static boolean retreatAllowed;
    public static ObjectList openList;
    private static ObjectList baseSet;
    public static ObjectList candidates;
    private static boolean fieldOpen;
    private static int bestScore;
    private static int[] bonusTable;
    private static Sprite cursorSprite;
    
    private static void reserveSlot(int code, int listIndex) {
        int target = code;
        byte mapped = -1;

        for(int i = 0; i < opcodeTable.length; i += 2) {
            if (opcodeTable[i + 1] == target) {
                mapped = opcodeTable[i];
                break;
            }
        }

        target = mapped;
        if (listIndex == 0 && target != -1 && unlocked[target]) {
            return;
        } else {
            for(int slot = 0; slot < pathSlots[listIndex].length; ++slot) {
                if (pathSlots[listIndex][slot] == code && listIndex != 2) {
                    break;
                }

                if (pathSlots[listIndex][slot] == -1) {
                    pathSlots[listIndex][slot] = code;
                    break;
                }
            }

        }
    }
    
    private static void advanceTurn() {
        if(currentSide == playerId) {
           balanceTier = computeBalanceTier();
        }
        
        Engine.setItemFrame(41, 0, 5);
        Engine.setItemEnabled(41, 0, false);
        paintFrame(MathUtil.graphics);
        setState(62, 8);
        int previousSide = currentSide;
        currentSide = nextSide();
        hoveredUnit = null;
        baseSet.clear();

        int index;
        for(index = 0; index < unitList.size; ++index) {
           MapUnit unit = (MapUnit)unitList.items[index];
           if(unit.getStat(0) == currentSide) {
              unit.processEvents();
           } else if(unit.getStat(0) == previousSide) {
              unit.updateTargeting();
           }
        }

        updateEntities();
        if(currentSide == playerId) {
           short step = -1;

           for(int i = 0; i < frameTable.length; i += 3) {
              if(frameTable[i] <= progressValue && frameTable[i + 1] > progressValue) {
                 step = frameTable[i + 2];
                 break;
              }
           }

           progressValue += step;
           if(difficulty == 1 && currentLevel == 4) {
              try {
                 Thread.sleep(500L);
              } catch (Exception e) {
              }
           }

           Engine.setItemFrame(41, 0, 3);
           Engine.setItemEnabled(41, 0, true);
           ++bonusCount;
           turnAlert = false;
           refreshTotals(true, true);
           updateStatusPanel(true);
           candidates.clear();

           MapUnit unit;
           for(index = 0; index < unitList.size; ++index) {
              unit = (MapUnit)unitList.items[index];
              if(unit.category == 0 && isPlayerUnit(unit)) {
                 collectNearby(unit.posX, unit.posY, openList, unit.getStat(21));

                 for(int t = 0; t < openList.size; ++t) {
                    Tile tile = (Tile)openList.items[t];
                    tile.addTo(candidates);

                    for(int c = 0; c < candidates.size; ++c) {
                       MapUnit other = (MapUnit)candidates.items[c];
                       if(!other.needsRedraw && !other.isActive() && !isPlayerUnit(other) && isOpposing(unit.getStat(0), other.getStat(0))) {
                          addUnitTarget(0, other);
                          other.needsRedraw = true;
                       }
                    }
                 }
              }
           }

           for(index = 0; index < unitList.size; ++index) {
              unit = (MapUnit)unitList.items[index];
              if(isPlayerUnit(unit)) {
                 int range = unit.getSightRange();

                 for(int o = 0; o < unitList.size; ++o) {
                    MapUnit other = (MapUnit)unitList.items[o];
                    int side;
                    if((side = other.getStat(0)) != 4 && !isPlayerUnit(other) && !hasFlag(side, 2) && unitDistance(unit, other) <= range) {
                       setFlag(side, 2);
                       setupStage(23, -1, side);
                    }
                 }
              }
           }

           unitsChanged = false;
           slotsChanged = false;
           refreshUnits();
           refreshSlots();
           setStateActive(62);
           insertId(24, false);
           if(balanceTier == 4 && countArtillery(4) == 0 && MathUtil.randomRange(0, 100) < 20 && (unit = findReadyUnit(playerId)) != null) {
              int x = unit.posX;
              int y = unit.posY;
              createUnit(pickRandomTile(), 4, x, y, 3, true);
           }

           if(difficulty != 1 && MathUtil.randomRange(0, 100) < 5) {
              int type = pickRandomTile();
              spawnPoint[0] = -1;
              spawnPoint[1] = -1;
              int attempt = 0;
              int maxAttempts = mapHeight * mapWidth;

              // Try random positions until an empty tile is found
              while(attempt < maxAttempts) {
                 attempt++;
                 int x = MathUtil.randomRange(1, mapWidth);
                 int y = MathUtil.randomRange(1, mapHeight);
                 Tile tile = getTile(x, y);
                 if(tile.terrain == 0 && tile.occupant == null) {
                    spawnPoint[0] = x;
                    spawnPoint[1] = y;
                    break;
                 }
              }

              if(spawnPoint[0] != -1) {
                 createUnit(type, 4, spawnPoint[0], spawnPoint[1], 3, false);
              }
           }

           if(costTotal - incomeTotal > accumulated && MathUtil.randomRange(0, 100) < 30) {
              candidates.clear();

              for(index = 0; index < unitList.size; ++index) {
                 unit = (MapUnit)unitList.items[index];
                 if(unit.category == 1 && isPlayerUnit(unit) && unit.isSiege()) {
                    candidates.add(unit);
                 }
              }

              if(candidates.size != 0) {
                 MapUnit victim = (MapUnit)candidates.items[MathUtil.randomRange(0, candidates.size)];
                 if(victim == selectedUnit) {
                    deselectUnit();
                 }

                 addEffect(victim.posX, victim.posY, 5, true);
                 addUnitTarget(10, victim);
                 removeUnit(victim, true, true);
                 computeRates();
                 updateStatusPanel(true);
                 insertId(10, true);
              }
           }

           centerOnCursor(false, true);
           if(currentItem > -1) {
              currentCost -= bonusCap;
              if(currentCost <= 0) {
                 setItemState(currentItem, true, true);
                 currentItem = -1;
              }
           }

        }
    }
    
    private static int pickRandomTile() {
        int index = MathUtil.randomRange(0, mapRegions[difficulty2].length);
        return mapRegions[difficulty2][index];
     }
    
    private static void updateMenuState() {
        MapUnit unit = findSelectableUnit();
        boolean myTurn = currentSide == playerId;
        Engine.setItemEnabled(18, 0, false);
        
        int state;
        int enabled;
        if(myTurn && cooldown <= 0) {
            boolean hasGoal = hasRecord && bestScore != -1 && elapsedTime >= bestScore;
            if (hasGoal) {
                state = 10;
                enabled = 0;
                inputLocked = false;
            } else if (hasPendingReward()) {
                state = 2;
                enabled = 0;
                inputLocked = false;
            } else if (unit != null && !unitLocked) {
                state = 4;
                enabled = retreatAllowed ? 0 : 1;
                inputLocked = false;
            } else {
                MapUnit city = findUnitAt(playerId, 1);
                updateSelectedFlag();
                if (city == null && (hasNoActions(playerId) || cooldown != 0)) {
                    state = 0;
                    enabled = 1;
                    inputLocked = true;
                } else {
                    state = city == null && !allyNearby ? 8 : 6;
                    enabled = 0;
                    if (!retreatAllowed) {
                        enabled = 1;
                    }
                    inputLocked = false;
                }
            }
        } else {
            state = 0;
            enabled = 1;
            inputLocked = true;
        }
        
        Engine.setItemFrame(18, 0, state);
        Engine.setItemState(18, 0, enabled == 1 ? enabled : -1);
        spriteFrames[1].setActive(enabled == 1);
        Engine.setItemEnabled(18, 0, enabled != 1);
        Engine.setItemMode(18, 1, enabled == 1 ? 2 : 0);
        Engine.setItemVisible(18, 1, state == 0 || enabled != 1);
    }
    
    private static void updateSelectedFlag() {
       for(int index = 0; index < unitList.size; ++index) {
          MapUnit unit = (MapUnit)unitList.items[index];
          if(unit.isActive() && isPlayerUnit(unit) && (hasMultipleUnits(unit.posX, unit.posY, true) || hasMultipleUnits(unit.posX, unit.posY, false))) {
             allyNearby = true;
             return;
          }
       }

       allyNearby = false;
    }
    
    private static boolean hasPendingReward() {
        return currentItem == -1 && !isFullyResearched(true) && bonusCap > 0;
    }
    
    private static void shiftSlotsUp(boolean forward) {
       for(int i = 0; i < rowIndices.length; ++i) {
          Engine.selectItem(39, rowIndices[i]);
          if(forward) {
             Engine.setItemY(39, rowIndices[i], Engine.offsetY + 240);
          } else {
             Engine.setItemY(39, rowIndices[i], Engine.offsetY - 240);
          }
       }

    }
    
    private static void animateSlots(boolean open) {
        int i;
        if(open) {
           while(slotShift < 3) {
              for(i = 0; i < rowIndices.length; ++i) {
                 Engine.selectItem(39, rowIndices[i]);
                 Engine.setItemY(39, rowIndices[i], Engine.offsetY - 240);
              }

              ++slotShift;
           }
        } else {
           while(slotShift > 0) {
              for(i = 0; i < rowIndices.length; ++i) {
                 Engine.selectItem(39, rowIndices[i]);
                 Engine.setItemY(39, rowIndices[i], Engine.offsetY + 240);
              }

              --slotShift;
           }
        }

     }
    
    private static void updateInfoPanel() {
        boolean hasItem = currentItem > -1;
        boolean pending = hasPendingReward();
        boolean hasAvail = false;
        Engine.setItemState(39, 2, fieldOpen ? 0 : 1);
        Engine.setItemEnabled(39, 2, fieldOpen);
        Engine.setItemState(39, 3, panelToggle ? 0 : 1);
        Engine.setItemEnabled(39, 3, panelToggle);
        if(hasItem) {
           int costValue = ceilDiv(currentCost, bonusCap);
           int base = getItemCost(currentItem);
           Engine.setItemText(39, 18, (new StringBuffer()).append(costValue).append(" ").append(MathUtil.getText(1805)).toString());
           Engine.setItemTextId(39, 17, 734 + currentItem);
           Engine.setItemVisible(39, 51, true);
           Engine.setItemFrame(39, 51, currentItem);
           int percent = (base - currentCost) * 100 / base;
           // Progress arc: full circle scaled by the completed percentage
           Engine.selectItem(39, 49);
           Engine.arcColor = 58256;
           Engine.arcStart = 90;
           Engine.arcSweep = -(percent * 360) / 100;
           Engine.drawItemArc(39, 49);
        } else {
           Engine.setItemVisible(39, 51, false);
           if(hasAvail = isFullyResearched(true)) {
              Engine.setItemTextId(39, 17, 1657);
           } else {
              Engine.setItemTextId(39, 17, 1656);
           }
        }
      
        Engine.setItemEnabled(39, 53, hasItem || pending || hasAvail);
        Engine.setItemVisible(39, 52, !hasItem);
        Engine.setItemVisible(39, 16, hasItem);
        Engine.setItemVisible(39, 18, hasItem);
        Engine.setItemVisible(39, 49, hasItem);
        Engine.setItemText(39, 19, formatText(1632, MathUtil.getText(107 + difficulty2)));
        Engine.setItemText(39, 20, formatText(1634, (bonusCap > 0 ? (new StringBuffer()).append("+").append(bonusCap) : (new StringBuffer()).append("").append(bonusCap)).toString()));
        Engine.setItemText(39, 23, formatText(1643, String.valueOf(incomeTotal)));
        Engine.setItemText(39, 24, formatText(1637, String.valueOf(sumField(playerId, 15))));
        Engine.setItemText(39, 25, formatText(1642, String.valueOf(sumField(playerId, 16))));
        Engine.setItemText(39, 27, formatText(1644, String.valueOf(-costTotal)));
        Engine.setItemText(39, 28, formatText(1645, String.valueOf(-computeRepairCost())));
        Engine.setItemText(39, 29, formatText(1640, String.valueOf(-computeUpkeep())));
        Engine.setItemText(39, 30, formatText(1646, String.valueOf(-computeLevelScore() / 10)));
        Engine.setItemText(39, 34, formatText(1647, String.valueOf(extraIncome)));
        baseIncome = computeBaseIncome(playerId);
        int fieldIncome = sumField(playerId, 2);
        Engine.setItemText(39, 31, formatText(1648, String.valueOf(baseIncome + fieldIncome + extraIncome)));
        Engine.setItemText(39, 32, formatText(1650, String.valueOf(baseIncome)));
        Engine.setItemText(39, 33, formatText(1639, String.valueOf(fieldIncome)));
        int expenses = -computeExpenses();
        int revenue = revenueTotal - sumRevenue(playerId);
        Engine.setItemText(39, 35, formatText(1649, String.valueOf(expenses + revenue)));
        Engine.setItemText(39, 36, formatText(1638, String.valueOf(expenses)));
        Engine.setItemText(39, 37, formatText(1651, String.valueOf(revenue)));
        Engine.setItemVisible(39, 22, hasRecord);
        Engine.setItemVisible(39, 21, bestScore != -1);
        Engine.setItemVisible(39, 59, hasRecord);
        Engine.setItemVisible(39, 60, false);
        if(bestScore != -1) {
           int rate;
           int turnsLeft;
           if((rate = sumField(playerId, 19)) != 0) {
              turnsLeft = ceilDiv(bestScore - elapsedTime, rate);
           } else {
              turnsLeft = 0;
           }

           Engine.setItemVisible(39, 22, turnsLeft != 0 && elapsedTime < bestScore);
           Engine.setItemText(39, 22, formatText(1653, String.valueOf(turnsLeft)));
           Engine.setItemText(39, 21, formatText(1652, (new StringBuffer()).append(elapsedTime).append("(").append("+").append(rate).append(")").append("/").append(bestScore).toString()));
        } else {
           Engine.setItemTextId(39, 22, difficulty2 >= 5 ? 1655 : 1654);
        }

        for(int i = 0; i < 5; ++i) {
           String score = String.valueOf(getScore(playerId, i, true));
           Engine.setItemText(39, i + 39, formatText(1636, (new StringBuffer()).append(score).append(" ").append(MathUtil.getText(i + 1658)).toString()));
        }

     }
    
    private static int computeLevelScore() {
        int score = 0;

        Tile tile;
        for(int x = 0; x < mapWidth; ++x) {
           for(int y = 0; y < mapHeight; ++y) {
              tile = getTile(x, y);
              if(tile.owner == playerId && tile.improvement != -1) {
                 score += tile.improvement == 0?5:10;
              }
           }
        }

        if(isMarked(9)) {
           score -= score * 20 / 100;
        }

        return score;
     }
    
    private static int computeRepairCost() {
      int cost = sumField(playerId, 17);
      if(isMarked(6)) {
         cost -= cost * 30 / 100;
      }

      return cost;
   }
    
    private static int computeUpkeep() {
        int upkeep = 0;

        for(int index = 0; index < unitList.size; ++index) {
           MapUnit unit;
           if((unit = (MapUnit)unitList.items[index]).isActive() && isPlayerUnit(unit)) {
              for(int slot = 0; slot < unit.slots.length; ++slot) {
                 if(unit.hasSlot(slot)) {
                    upkeep += getUnitTemplate(3, 4, slot, false).getStat(17);
                 }
              }

              if(unit.attachment != null && unit.attachment.isDeployed()) {
                 upkeep += unit.attachment.getStat(17);
              }
           }
        }

        if(isMarked(8)) {
           upkeep -= upkeep * 20 / 100;
        }

        return upkeep;
     }
    
    public static final boolean isTypeAt(int type, int army) {
        return armyData[army][0] == type;
     }

     public static final int getTypeValue(int type, int army) {
        return isTypeAt(type, army)?armyData[army][1]:0;
     }

    private static int getSpriteIndex(int category, int type, boolean alternate) {
        if(category == 3) {
           int index = type + (alternate?1073:1026);
           if(type == 25) {
              index += playerId + 1;
           }

           return index;
        } else if(category == 4) {
           return type + 1122;
        } else if(isTypeAt(type, playerId)) {
           short special = armyData[playerId][2];
           if(alternate) {
              return special + 21;
           }
           return special;
        } else {
           return type + (alternate?868:844);
        }
     }
    
    private static int getUnitSprite(MapUnit unit, boolean alternate) {
        return getSpriteIndex(unit.category, unit.getStat(4), alternate);
     }
    
    private static int findBestRate() {
        int rate = -1;

        // bonusTable holds four ints per entry: min era, value, and two blocking marks
        for(int i = 0; i < 5; ++i) {
           if(hasRecord && difficulty2 >= bonusTable[i << 2] && !isMarked(bonusTable[(i << 2) + 2]) && !isMarked(bonusTable[(i << 2) + 3])) {
              rate = bonusTable[(i << 2) + 1] * 100 / maxValues[currentIndex];
              if(playerId == 16) {
                 rate >>= 1;
              }
              break;
           }
        }

        return rate;
     }
    
    static void refreshStatus() {
      updateStatusPanel(true);
   }
    
    private static void updateStatusPanel(boolean markDirty) {
      Engine.setItemVisible(40, 4, hasRecord);
      Engine.setItemVisible(40, 10, hasRecord);
      if(bestScore != -1 && hasRecord) {
         Engine.setItemText(40, 4, (new StringBuffer()).append("").append(elapsedTime).toString());
      } else {
         Engine.setItemText(40, 4, "-");
      }

      int net;
      if((net = incomeTotal - costTotal) < 0) {
         Engine.setItemText(40, 2, (new StringBuffer()).append(accumulated).append("\\").append(1).append("(").append(net < 0?"-":"+").append(MathUtil.min(MathUtil.abs(net), 999)).append(")").append("\\").append(2).toString());
      } else {
         Engine.setItemText(40, 2, (new StringBuffer()).append(accumulated).append("\\").append(2).append("(").append(net < 0?"-":"+").append(MathUtil.min(MathUtil.abs(net), 999)).append(")").append("\\").append(2).toString());
      }

      int turn = bonusCount - 1;
      Engine.setItemText(40, 5, formatText(1630, String.valueOf(turn)));
      Engine.setItemText(40, 1, String.valueOf(bonusCap));
      String progressText;
      if(progressValue < 0) {
         progressText = formatText(1628, (new StringBuffer()).append("").append(MathUtil.abs(progressValue)).toString());
      } else {
         progressText = formatText(1629, (new StringBuffer()).append("").append(MathUtil.abs(progressValue)).toString());
      }

      Engine.setItemText(40, 6, progressText);
      Engine.setItemText(40, 3, balance < 0?(new StringBuffer()).append("\\").append(1).append(String.valueOf(balance)).append("\\").append(2).toString():(new StringBuffer()).append("\\").append(2).append(String.valueOf(balance)).append("\\").append(2).toString());
      int frame = 2;
      int tier;
      if((tier = computeBalanceTier()) == 2) {
         frame = 3;
      } else if(tier == 3 || tier == 4) {
         frame = 4;
      }

      Engine.setItemFrame(40, 9, frame);
      if(markDirty) {
         statusDirty = true;
      }

   }
    
    private static void queueText(int textId, int type, int owner) {
      String text = lookupText(textId, playerId);
      int panel = 59;
      int style = 3;
      switch(type) {
      case 1:
         panel = 60;
         style = 2;
         break;
      case 4:
         panel = 9;
         style = 3;
         break;
      default:
         break;
      }

      // Lines of the text are separated by '|'
      int start = 0;
      int separator;
      do {
         separator = text.indexOf(124, start);
         String line = separator != -1 ? text.substring(start, separator) : text.substring(start);
         start = separator + 1;
         if(messageCount < labels.length - 1) {
            messageCount++;
            labelTypes[messageCount] = (byte) type;
            labelTextIds[messageCount] = (short) textId;
            labels[messageCount] = line;
            labelPanels[messageCount] = (byte) panel;
            labelOwners[messageCount] = (byte) owner;
            labelStyles[messageCount] = (byte) style;
            if(messageCount == 0) {
               messagePending = true;
               showScreen(18, true);
               showScreen(62, true);
            }
         }
      } while(separator != -1);
   }

   private static void drawLabel(String text, int panel, int item, int owner) {
      if(panel == 60) {
         Engine.setItemTextId(60, 1, owner == playerId?162:owner + 161);
      } else if(panel == 59) {
         Engine.setItemTextId(59, 2, 1817);
      }

      Engine.setItemText(panel, item, text);
   }
}
