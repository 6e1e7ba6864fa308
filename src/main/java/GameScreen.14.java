import javax.microedition.lcdui.Image;

public final class GameScreen extends Engine {

    private static boolean optionResumed;
    private static int frameCount;
    private static int tickCount;
    private static short repaintMode = 0;
    private static boolean stateChanged;
    private static byte[] saveData;
    private static int layoutWidth;
    private static boolean layoutReady;
    private static boolean layoutDirty;
    private static int menuIndex;
    private static boolean menuClosing = false;
    private static int menuItemCount;
    private static int riverCount;
    private static short[] tileIndices;
    private static int[] tileColors;
    public static short[] cityXs;
    private static int selectedCity;
    // Triples of (lower bound, upper bound, step) looked up by progressValue
    private static short[] yearSteps;
    private static short[] eraStartYears = { -4000, -2000, 250, 1250, 1700, 1905, 1980 };
    private static short[] milestoneYears = { -4000, -3500, -3000, -2000, 1000, 1100, 1200, 1500, 1800, 1900, 1950, 1998, 2020, 2040 };
    private static short[] eraScores = { 100, 200, 300, 400, 500, 600, 700 };
    private static short[] eraCosts = { 3, 4, 20, 50, 90, 120, 130 };
    private static ObjectList pendingUnits = new ObjectList();
    public static MapUnit activeUnit = null;
    public static MapUnit targetUnit = null;
    public static Sprite[] unitSprites = new Sprite[34];
    public static Image[] iconImages = new Image[35];
    private static boolean musicEnabled = false;
    public static int[] softKeyLabels = new int[4];
    public static int mapPixelWidth;
    public static int mapPixelHeight;
    public static int scrollY;
    public static int scrollLimit;
    private static int combatTimer;
    public static int attackStrength;
    public static int defenseStrength;
    private static int combatResult;
    private static int combatFrame;
    public static int gold;
    private static int goldIncome;
    private static int scienceIncome;
    private static int taxRate;
    public static int scienceRate;
    private static int luxuryRate;
    public static int research;
    private static boolean techChosen;
    private static int[] overlayColors = { -1711279828, -1711341568, -1727941833 };
    private static int tutorialStep = -1;
    private static int hintX;
    private static short[] hintTexts;
    private static byte[] channelVolumes;
    private static byte[] soundQueue;
    private static StringBuffer textBuffer;
    // Pairs of (mapped index, code)
    private static final byte[] resourcePairs;
    private static int[][] resourceOffsets;
    private static boolean[] resourceLoaded;
    private static byte[][] resourceData;
    private static boolean resourceError;
    private static boolean resourceDone;
    private static int resourceIndex;
    private static int[] unitStringIds;
    private static short[][] eventData;
    private static String[] eventTexts;
    private static byte[] unitAttack;
    private static byte[] unitDefense;
    private static byte[] unitMoves;
    private static short[] unitCosts;
    private static byte[] unitTypes;
    private static int unitTypeCount;
    private static boolean unitListOpen;
    public static int unitCount;
    public static Panel clickSound;
    private static byte[] buildingFlags;
    private static boolean buildMenuOpen;
    private static byte[][] productionLists;
    private static boolean warDeclared;
    private static boolean aiThinking;
    private static boolean aiReady;
    private static boolean aiDone;
    private static boolean aiSkipped;
    private static boolean aiAttacking;
    private static boolean aiDefending;
    private static boolean aiExpanding;
    private static int musicIndex;
    private static short[] leaderTraits;
    private static boolean coastDrawn;
    private static boolean drawRivers;
    public static ObjectList visibleUnits;
    private static ObjectList visibleCities;
    public static ObjectList nearbyUnits;
    private static boolean availabilityReset;
    private static int spaceshipParts;
    private static int[] spaceshipData;
    private static Sprite menuSprite;
    
    private static void reserveSlot(int code, int listIndex) {
        int target = code;
        byte mapped = -1;

        for(int i = 0; i < resourcePairs.length; i += 2) {
            if (resourcePairs[i + 1] == target) {
                mapped = resourcePairs[i];
                break;
            }
        }

        target = mapped;
        if (listIndex == 0 && target != -1 && resourceLoaded[target]) {
            return;
        } else {
            for(int slot = 0; slot < resourceOffsets[listIndex].length; ++slot) {
                if (resourceOffsets[listIndex][slot] == code && listIndex != 2) {
                    break;
                }

                if (resourceOffsets[listIndex][slot] == -1) {
                    resourceOffsets[listIndex][slot] = code;
                    break;
                }
            }

        }
    }
    
    private static void advanceTurn() {
        if(scrollLimit == scrollY) {
           defenseStrength = computeBalanceTier();
        }
        
        Engine.setItemFrame(41, 0, 5);
        Engine.setItemEnabled(41, 0, false);
        paintFrame(MathUtil.graphics);
        setState(62, 8);
        int previousSide = scrollLimit;
        scrollLimit = nextSide();
        targetUnit = null;
        visibleCities.clear();

        int index;
        for(index = 0; index < pendingUnits.size; ++index) {
           MapUnit unit = (MapUnit)pendingUnits.items[index];
           if(unit.getStat(0) == scrollLimit) {
              unit.processEvents();
           } else if(unit.getStat(0) == previousSide) {
              unit.updateTargeting();
           }
        }

        updateEntities();
        if(scrollLimit == scrollY) {
           short step = -1;

           for(int i = 0; i < yearSteps.length; i += 3) {
              if(yearSteps[i] <= luxuryRate && yearSteps[i + 1] > luxuryRate) {
                 step = yearSteps[i + 2];
                 break;
              }
           }

           luxuryRate += step;
           if(musicIndex == 1 && menuItemCount == 4) {
              try {
                 Thread.sleep(500L);
              } catch (Exception e) {
              }
           }

           Engine.setItemFrame(41, 0, 3);
           Engine.setItemEnabled(41, 0, true);
           ++combatTimer;
           buildMenuOpen = false;
           refreshTotals(true, true);
           updateStatusPanel(true);
           nearbyUnits.clear();

           MapUnit unit;
           for(index = 0; index < pendingUnits.size; ++index) {
              unit = (MapUnit)pendingUnits.items[index];
              if(unit.category == 0 && isPlayerUnit(unit)) {
                 collectNearby(unit.posX, unit.posY, visibleUnits, unit.getStat(21));

                 for(int t = 0; t < visibleUnits.size; ++t) {
                    Tile tile = (Tile)visibleUnits.items[t];
                    tile.addTo(nearbyUnits);

                    for(int c = 0; c < nearbyUnits.size; ++c) {
                       MapUnit other = (MapUnit)nearbyUnits.items[c];
                       if(!other.needsRedraw && !other.isActive() && !isPlayerUnit(other) && isOpposing(unit.getStat(0), other.getStat(0))) {
                          putSlot(0, other);
                          other.needsRedraw = true;
                       }
                    }
                 }
              }
           }

           for(index = 0; index < pendingUnits.size; ++index) {
              unit = (MapUnit)pendingUnits.items[index];
              if(isPlayerUnit(unit)) {
                 int range = unit.getVisionRange();

                 for(int o = 0; o < pendingUnits.size; ++o) {
                    MapUnit other = (MapUnit)pendingUnits.items[o];
                    int side;
                    if((side = other.getStat(0)) != 4 && !isPlayerUnit(other) && !hasFlag(side, 2) && unitDistance(unit, other) <= range) {
                       setFlag(side, 2);
                       setupStage(23, -1, side);
                    }
                 }
              }
           }

           aiReady = false;
           aiDone = false;
           refreshUnits();
           refreshSlots();
           setStateActive(62);
           insertId(24, false);
           if(defenseStrength == 4 && countArtillery(4) == 0 && MathUtil.randomRange(0, 100) < 20 && (unit = findReadyUnit(scrollY)) != null) {
              int x = unit.posX;
              int y = unit.posY;
              spawnUnitNear(pickRandomTile(), 4, x, y, 3, true);
           }

           if(musicIndex != 1 && MathUtil.randomRange(0, 100) < 5) {
              int type = pickRandomTile();
              softKeyLabels[0] = -1;
              softKeyLabels[1] = -1;
              int attempt = 0;
              int maxAttempts = mapPixelWidth * mapPixelHeight;

              // Try random positions until an empty tile is found
              while(attempt < maxAttempts) {
                 attempt++;
                 int x = MathUtil.randomRange(1, mapPixelHeight);
                 int y = MathUtil.randomRange(1, mapPixelWidth);
                 Tile tile = getTile(x, y);
                 if(tile.terrain == 0 && tile.occupant == null) {
                    softKeyLabels[0] = x;
                    softKeyLabels[1] = y;
                    break;
                 }
              }

              if(softKeyLabels[0] != -1) {
                 spawnUnitNear(type, 4, softKeyLabels[0], softKeyLabels[1], 3, false);
              }
           }

           if(goldIncome - scienceIncome > gold && MathUtil.randomRange(0, 100) < 30) {
              nearbyUnits.clear();

              for(index = 0; index < pendingUnits.size; ++index) {
                 unit = (MapUnit)pendingUnits.items[index];
                 if(unit.category == 1 && isPlayerUnit(unit) && unit.isCombatant()) {
                    nearbyUnits.add(unit);
                 }
              }

              if(nearbyUnits.size != 0) {
                 MapUnit victim = (MapUnit)nearbyUnits.items[MathUtil.randomRange(0, nearbyUnits.size)];
                 if(victim == activeUnit) {
                    deselectUnit();
                 }

                 addEffect(victim.posX, victim.posY, 5, true);
                 putSlot(10, victim);
                 removeUnit(victim, true, true);
                 computeRates();
                 updateStatusPanel(true);
                 insertId(10, true);
              }
           }

           centerOnCursor(false, true);
           if(tutorialStep > -1) {
              hintX -= taxRate;
              if(hintX <= 0) {
                 setItemState(tutorialStep, true, true);
                 tutorialStep = -1;
              }
           }

        }
    }
    
    private static int pickRandomTile() {
        int index = MathUtil.randomRange(0, resourceData[research].length);
        return resourceData[research][index];
     }
    
    private static void updateMenuState() {
        MapUnit unit = findSelectableUnit();
        boolean myTurn = scrollLimit == scrollY;
        Engine.setItemEnabled(18, 0, false);
        
        int state;
        int enabled;
        if(myTurn && unitCount <= 0) {
            boolean hasGoal = coastDrawn && spaceshipParts != -1 && scienceRate >= spaceshipParts;
            if (hasGoal) {
                state = 10;
                enabled = 0;
                aiExpanding = false;
            } else if (hasPendingReward()) {
                state = 2;
                enabled = 0;
                aiExpanding = false;
            } else if (unit != null && !resourceError) {
                state = 4;
                enabled = drawRivers ? 0 : 1;
                aiExpanding = false;
            } else {
                MapUnit city = findUnitAt(scrollY, 1);
                updateSelectedFlag();
                if (city == null && (hasNoActions(scrollY) || unitCount != 0)) {
                    state = 0;
                    enabled = 1;
                    aiExpanding = true;
                } else {
                    state = city == null && !resourceDone ? 8 : 6;
                    enabled = 0;
                    if (!drawRivers) {
                        enabled = 1;
                    }
                    aiExpanding = false;
                }
            }
        } else {
            state = 0;
            enabled = 1;
            aiExpanding = true;
        }
        
        Engine.setItemFrame(18, 0, state);
        Engine.setItemState(18, 0, enabled == 1 ? enabled : -1);
        unitSprites[1].setActive(enabled == 1);
        Engine.setItemEnabled(18, 0, enabled != 1);
        Engine.setItemMode(18, 1, enabled == 1 ? 2 : 0);
        Engine.setItemVisible(18, 1, state == 0 || enabled != 1);
    }
    
    private static void updateSelectedFlag() {
       for(int index = 0; index < pendingUnits.size; ++index) {
          MapUnit unit = (MapUnit)pendingUnits.items[index];
          if(unit.isActive() && isPlayerUnit(unit) && (hasMultipleUnits(unit.posX, unit.posY, true) || hasMultipleUnits(unit.posX, unit.posY, false))) {
             resourceDone = true;
             return;
          }
       }

       resourceDone = false;
    }
    
    private static boolean hasPendingReward() {
        return tutorialStep == -1 && !isFullyResearched(true) && taxRate > 0;
    }
    
    private static void shiftSlotsUp(boolean forward) {
       for(int i = 0; i < unitStringIds.length; ++i) {
          Engine.selectItem(39, unitStringIds[i]);
          if(forward) {
             Engine.setItemY(39, unitStringIds[i], Engine.offsetY + 240);
          } else {
             Engine.setItemY(39, unitStringIds[i], Engine.offsetY - 240);
          }
       }

    }
    
    private static void animateSlots(boolean open) {
        int i;
        if(open) {
           while(resourceIndex < 3) {
              for(i = 0; i < unitStringIds.length; ++i) {
                 Engine.selectItem(39, unitStringIds[i]);
                 Engine.setItemY(39, unitStringIds[i], Engine.offsetY - 240);
              }

              ++resourceIndex;
           }
        } else {
           while(resourceIndex > 0) {
              for(i = 0; i < unitStringIds.length; ++i) {
                 Engine.selectItem(39, unitStringIds[i]);
                 Engine.setItemY(39, unitStringIds[i], Engine.offsetY + 240);
              }

              --resourceIndex;
           }
        }

     }
    
    private static void updateInfoPanel() {
        boolean hasItem = tutorialStep > -1;
        boolean pending = hasPendingReward();
        boolean hasAvail = false;
        Engine.setItemState(39, 2, availabilityReset ? 0 : 1);
        Engine.setItemEnabled(39, 2, availabilityReset);
        Engine.setItemState(39, 3, warDeclared ? 0 : 1);
        Engine.setItemEnabled(39, 3, warDeclared);
        if(hasItem) {
           int costValue = ceilDiv(hintX, taxRate);
           int base = computeCost(tutorialStep);
           Engine.setItemText(39, 18, (new StringBuffer()).append(costValue).append(" ").append(MathUtil.getText(1805)).toString());
           Engine.setItemTextId(39, 17, 734 + tutorialStep);
           Engine.setItemVisible(39, 51, true);
           Engine.setItemFrame(39, 51, tutorialStep);
           int percent = (base - hintX) * 100 / base;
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
        Engine.setItemText(39, 19, formatIntArg(1632, MathUtil.getText(107 + research)));
        Engine.setItemText(39, 20, formatIntArg(1634, (taxRate > 0 ? (new StringBuffer()).append("+").append(taxRate) : (new StringBuffer()).append("").append(taxRate)).toString()));
        Engine.setItemText(39, 23, formatIntArg(1643, String.valueOf(scienceIncome)));
        Engine.setItemText(39, 24, formatIntArg(1637, String.valueOf(sumField(scrollY, 15))));
        Engine.setItemText(39, 25, formatIntArg(1642, String.valueOf(sumField(scrollY, 16))));
        Engine.setItemText(39, 27, formatIntArg(1644, String.valueOf(-goldIncome)));
        Engine.setItemText(39, 28, formatIntArg(1645, String.valueOf(-computeRepairCost())));
        Engine.setItemText(39, 29, formatIntArg(1640, String.valueOf(-computeUpkeep())));
        Engine.setItemText(39, 30, formatIntArg(1646, String.valueOf(-computeLevelScore() / 10)));
        Engine.setItemText(39, 34, formatIntArg(1647, String.valueOf(tickCount)));
        combatResult = computeBaseIncome(scrollY);
        int fieldIncome = sumField(scrollY, 2);
        Engine.setItemText(39, 31, formatIntArg(1648, String.valueOf(combatResult + fieldIncome + tickCount)));
        Engine.setItemText(39, 32, formatIntArg(1650, String.valueOf(combatResult)));
        Engine.setItemText(39, 33, formatIntArg(1639, String.valueOf(fieldIncome)));
        int expenses = -computeExpenses();
        int revenue = combatFrame - sumRevenue(scrollY);
        Engine.setItemText(39, 35, formatIntArg(1649, String.valueOf(expenses + revenue)));
        Engine.setItemText(39, 36, formatIntArg(1638, String.valueOf(expenses)));
        Engine.setItemText(39, 37, formatIntArg(1651, String.valueOf(revenue)));
        Engine.setItemVisible(39, 22, coastDrawn);
        Engine.setItemVisible(39, 21, spaceshipParts != -1);
        Engine.setItemVisible(39, 59, coastDrawn);
        Engine.setItemVisible(39, 60, false);
        if(spaceshipParts != -1) {
           int rate;
           int turnsLeft;
           if((rate = sumField(scrollY, 19)) != 0) {
              turnsLeft = ceilDiv(spaceshipParts - scienceRate, rate);
           } else {
              turnsLeft = 0;
           }

           Engine.setItemVisible(39, 22, turnsLeft != 0 && scienceRate < spaceshipParts);
           Engine.setItemText(39, 22, formatIntArg(1653, String.valueOf(turnsLeft)));
           Engine.setItemText(39, 21, formatIntArg(1652, (new StringBuffer()).append(scienceRate).append("(").append("+").append(rate).append(")").append("/").append(spaceshipParts).toString()));
        } else {
           Engine.setItemTextId(39, 22, research >= 5 ? 1655 : 1654);
        }

        for(int i = 0; i < 5; ++i) {
           String score = String.valueOf(getScore(scrollY, i, true));
           Engine.setItemText(39, i + 39, formatIntArg(1636, (new StringBuffer()).append(score).append(" ").append(MathUtil.getText(i + 1658)).toString()));
        }

     }
    
    private static int computeLevelScore() {
        int score = 0;

        Tile tile;
        for(int x = 0; x < mapPixelHeight; ++x) {
           for(int y = 0; y < mapPixelWidth; ++y) {
              tile = getTile(x, y);
              if(tile.owner == scrollY && tile.improvement != -1) {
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
      int cost = sumField(scrollY, 17);
      if(isMarked(6)) {
         cost -= cost * 30 / 100;
      }

      return cost;
   }
    
    private static int computeUpkeep() {
        int upkeep = 0;

        for(int index = 0; index < pendingUnits.size; ++index) {
           MapUnit unit;
           if((unit = (MapUnit)pendingUnits.items[index]).isActive() && isPlayerUnit(unit)) {
              for(int slot = 0; slot < unit.upgradeFlags.length; ++slot) {
                 if(unit.hasUpgrade(slot)) {
                    upkeep += createUnit(3, 4, slot, false).getStat(17);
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
        return eventData[army][0] == type;
     }

     public static final int getTypeValue(int type, int army) {
        return isTypeAt(type, army)?eventData[army][1]:0;
     }

    private static int getSpriteIndex(int category, int type, boolean alternate) {
        if(category == 3) {
           int index = type + (alternate?1073:1026);
           if(type == 25) {
              index += scrollY + 1;
           }

           return index;
        } else if(category == 4) {
           return type + 1122;
        } else if(isTypeAt(type, scrollY)) {
           short special = eventData[scrollY][2];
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
           if(coastDrawn && research >= spaceshipData[i << 2] && !isMarked(spaceshipData[(i << 2) + 2]) && !isMarked(spaceshipData[(i << 2) + 3])) {
              rate = spaceshipData[(i << 2) + 1] * 100 / tileIndices[riverCount];
              if(scrollY == 16) {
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
      Engine.setItemVisible(40, 4, coastDrawn);
      Engine.setItemVisible(40, 10, coastDrawn);
      if(spaceshipParts != -1 && coastDrawn) {
         Engine.setItemText(40, 4, (new StringBuffer()).append("").append(scienceRate).toString());
      } else {
         Engine.setItemText(40, 4, "-");
      }

      int net;
      if((net = scienceIncome - goldIncome) < 0) {
         Engine.setItemText(40, 2, (new StringBuffer()).append(gold).append("\\").append(1).append("(").append(net < 0?"-":"+").append(MathUtil.min(MathUtil.abs(net), 999)).append(")").append("\\").append(2).toString());
      } else {
         Engine.setItemText(40, 2, (new StringBuffer()).append(gold).append("\\").append(2).append("(").append(net < 0?"-":"+").append(MathUtil.min(MathUtil.abs(net), 999)).append(")").append("\\").append(2).toString());
      }

      int turn = combatTimer - 1;
      Engine.setItemText(40, 5, formatIntArg(1630, String.valueOf(turn)));
      Engine.setItemText(40, 1, String.valueOf(taxRate));
      String progressText;
      if(luxuryRate < 0) {
         progressText = formatIntArg(1628, (new StringBuffer()).append("").append(MathUtil.abs(luxuryRate)).toString());
      } else {
         progressText = formatIntArg(1629, (new StringBuffer()).append("").append(MathUtil.abs(luxuryRate)).toString());
      }

      Engine.setItemText(40, 6, progressText);
      Engine.setItemText(40, 3, attackStrength < 0?(new StringBuffer()).append("\\").append(1).append(String.valueOf(attackStrength)).append("\\").append(2).toString():(new StringBuffer()).append("\\").append(2).append(String.valueOf(attackStrength)).append("\\").append(2).toString());
      int frame = 2;
      int tier;
      if((tier = computeBalanceTier()) == 2) {
         frame = 3;
      } else if(tier == 3 || tier == 4) {
         frame = 4;
      }

      Engine.setItemFrame(40, 9, frame);
      if(markDirty) {
         aiDefending = true;
      }

   }
    
    private static void queueText(int textId, int type, int owner) {
      String text = lookupText(textId, scrollY);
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
         if(unitTypeCount < eventTexts.length - 1) {
            unitTypeCount++;
            unitMoves[unitTypeCount] = (byte) type;
            unitCosts[unitTypeCount] = (short) textId;
            eventTexts[unitTypeCount] = line;
            unitAttack[unitTypeCount] = (byte) panel;
            unitDefense[unitTypeCount] = (byte) owner;
            unitTypes[unitTypeCount] = (byte) style;
            if(unitTypeCount == 0) {
               unitListOpen = true;
               holdStateFlag(18, true);
               holdStateFlag(62, true);
            }
         }
      } while(separator != -1);
   }

   private static void drawLabel(String text, int panel, int item, int owner) {
      if(panel == 60) {
         Engine.setItemTextId(60, 1, owner == scrollY?162:owner + 161);
      } else if(panel == 59) {
         Engine.setItemTextId(59, 2, 1817);
      }

      Engine.setItemText(panel, item, text);
   }
}
