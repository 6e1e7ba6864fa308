import javax.microedition.lcdui.Image;

public final class GameScreen extends Engine {
   private static boolean optionResumed = false;
   private static boolean gameStarted;
   private static short repaintMode = 0;
   public static int nextState = -1;
   private static int stateTimer;
   private static byte[] saveData;
   private static int[] paletteColors;
   private static boolean layoutReady;
   private static boolean layoutDirty;
   private static byte[] priceTable = {0, 0, 5, 5, 25, 0, 55, 2, 2, 2, 2, 2};
   private static int menuIndex;
   private static int[] tileColors;
   private static short[] yearStepsSlow = {-4000, -2000, 30, -2000, -250, 20, -250, 1250, 10, 1250, 1700, 4, 1700, 1905, 2, 1905,
         32767, 1};
   private static short[] eraStartYears = {-4000, -2000, 250, 1250, 1700, 1905, 1980};
   private static short[] milestoneYears = {-4000, -3500, -3000, -2000, 1000, 1100, 1200, 1500, 1800, 1900, 1950, 1998, 2020, 2040};
   private static short[] eraScores = {100, 200, 300, 400, 500, 600, 700};
   private static Tile selectedTile;
   private static ObjectList pendingUnits = new ObjectList();
   public static MapUnit activeUnit = null;
   public static Image[] iconImages = new Image[35];
   public static int mapPixelWidth;
   public static int mapPixelHeight;
   public static int scrollY;
   public static int research;
   public static int researchCost;
   private static byte[] techProgress = new byte[27];
   private static long lastTickTime;
   private static int[] overlayColors = {-1711279828, -1711341568, -1727941833};
   private static int[] textOffsets;
   private static boolean[] tutorialShown = new boolean[55];
   private static byte[] channelTracks;
   private static StringBuffer textBuffer;
   private static boolean textWrap;
   private static boolean resourceError;
   private static boolean resourceBusy;
   private static boolean resourceDone;
   private static String[] eventTexts;
   private static byte[] unitMoves;
   public static Panel clickSound;
   private static short[] buildingCosts;
   private static byte[][] buildingRequirements;
   private static byte[] buildingFlags;
   private static byte[] productionFlags;
   private static int diplomacyOffer;
   private static int diplomacyAnswer;
   private static int diplomacyMood;
   private static int diplomacyTimer;
   private static boolean treatyPending;
   private static int warTarget;
   private static short[][] aiPlans;
   public static ObjectList visibleUnits;
   public static ObjectList nearbyUnits;
   private static ObjectList nearbyCities;
   private static ObjectList threatUnits;
   private static int titleX;
   private static int scrollTextOffset;
   private static int scrollTextSpeed;
   private static boolean confirmOpen;
   private static byte[] historyTypes;
   private static Sprite menuSprite;

   private static void tickTurn() {
      if (diplomacyTimer != -1) {
         int index = 0;
         int maxCost = 0;

         // Highest cost among the other sides listed, up to the -1 terminator
         byte side;
         do {
            int cost;
            if ((side = techProgress[index++]) != scrollY && side != 4 && side != -1 && (cost = getSideValue(side, 23)) > maxCost) {
               maxCost = cost;
            }
         } while (side != -1 && index < techProgress.length);

         if ((diplomacyMood -= maxCost) <= 0) {
            setItemState(diplomacyTimer, false, true);
            if (!isFullyResearched(false)) {
               diplomacyTimer = -1;
               diplomacyAnswer = 0;
            } else if (tutorialShown[54]) {
               diplomacyTimer = 54;
               diplomacyMood = computeCost(54);
            } else {
               diplomacyTimer = -1;
               diplomacyAnswer = 2;
            }

         }
      }
   }

   private static MapUnit findFreeNeighbor(MapUnit unit) {
      getTile(unit.posX, unit.posY).collectUnits(visibleUnits);

      for (int i = 0; i < visibleUnits.size; ++i) {
         MapUnit neighbor;
         if ((neighbor = (MapUnit)visibleUnits.items[i]) != unit && neighbor.transporter == null) {
            return neighbor;
         }
      }

      return null;
   }

   private static void moveRandomly(MapUnit unit) {
      int x = unit.posX;
      int y = unit.posY;
      boolean onEdge;
      if (!(onEdge = x == 1 || x == mapPixelHeight - 2 || y == 1 || y == mapPixelWidth - 2)) {
         boolean found = false;

         // Head for a random cell on the top or bottom row
         for (int attempt = 0; !found && attempt < mapPixelWidth; ++attempt) {
            int side = MathUtil.randomInt(0, 2);
            int targetY = 1;
            if (side == 1) {
               targetY = mapPixelWidth - 2;
            }

            int targetX = MathUtil.randomInt(1, mapPixelHeight - 1);
            found = findPath(unit.route, unit.posX, unit.posY, targetX, targetY, unit.getOwner(), 0, true, 63, true);
         }

         if (found) {
            unit.resumeMove();
            return;
         }
      }

      removeUnit(unit, false, true);
   }

   private static boolean trySwap(MapUnit unit, int unitType) {
      MapUnit created = createUnit(1, 4, unitType, false);
      int total;
      if ((total = getScore(unit.getOwner(), created.getStat(35), false)) == 0) {
         return false;
      } else {
         int percent = 100 * getScore(unit.getOwner(), created.getStat(35), true) / total;
         if (60 > percent) {
            return false;
         } else if (unit.getOwnedFlag(created) == 1) {
            unit.setCarried(created);
            return true;
         } else {
            return false;
         }
      }
   }

   private static void handleTile(int side) {
      if (!isOpposing(scrollY, side)) {
         resetTile(side);
      }
   }

   private static void resetTile(int side) {
      if (!hasFlag(side, 2)) {
         setFlag(side, 2);
      }

      setCell(side, 0, 10);
      setFlag(side, 0);
      clearFlag(side, 3);
      clearFlag(side, 4);
      clearFlag(side, 5);
      clearFlag(side, 6);
      ++warTarget;

      for (int i = 0; i < pendingUnits.size; ++i) {
         MapUnit unit;
         if ((unit = (MapUnit)pendingUnits.items[i]).getOwner() == side && unit.isAttackMode() && !unit.isCity() && unit.transporter == null && unit.state != 6) {
            unit.stopPath();
            unit.clearTarget();
         }
      }

      addEntry(28, false);
   }

   private static void moveOpenTiles(int side) {
      countTiles(side);

      for (int i = 0; i < visibleUnits.size; ++i) {
         moveUnitToCell((Tile)visibleUnits.items[i]);
      }

   }

   private static boolean isBlocked(int side) {
      if (!hasFlag(side, 0)) {
         return true;
      } else {
         return false;
      }
   }

   private static void flagIfEnabled(int side) {
      if (!treatyPending) {
         return;
      }

      setFlag(side, 1);
   }

   private static void setFlag(int side, int bit) {
      buildingCosts[side] |= 1 << bit;
   }

   private static void clearFlag(int side, int bit) {
      buildingCosts[side] = (short)(buildingCosts[side] & ~(1 << bit));
   }

   private static boolean hasFlag(int side, int bit) {
      if ((buildingCosts[side] & 1 << bit) != 0) {
         return true;
      } else {
         return false;
      }
   }

   private static void setCell(int row, int column, int value) {
      buildingRequirements[row][column] = (byte)value;
   }

   private static void setupStage(int eventType, int variant, int otherSide) {
      boolean special = false;
      boolean useTextId = true;
      int reverseRatio = 0;
      short tileId = -1;
      short slotId = -1;
      // Most events pick one of three text variants at random
      int textId = MathUtil.randomInt(0, 3);
      String text = null;
      String[] params;
      switch(eventType) {
      case 23:
         textId += 1519;
         tileId = 36;
         slotId = 32;
         break;
      case 24:
         textId += 1525;
         tileId = 38;
         slotId = 32;
         break;
      case 25:
         textId += 1522;
         tileId = 38;
         slotId = 42;
         break;
      case 26:
         slotId = 40;
         switch(variant) {
         case 0:
            textId += 1528;
            break;
         case 1:
            textId += 1531;
            break;
         case 2:
            textId += 1534;
            break;
         case 3:
            textId += 1537;
            break;
         case 4:
            textId += 1540;
            special = true;
            break;
         case 5:
            textId += 1543;
            break;
         case 6:
            textId += 1546;
            break;
         case 7:
            textId += 1549;
            break;
         case 8:
            textId += 1552;
         }
         break;
      case 27:
         tileId = 52;
         switch(variant) {
         case 0:
            slotId = 32;
            textId += 1555;
            break;
         case 1:
            special = true;
            slotId = 48;
            textId += 1540;
         }
         break;
      case 28:
         special = true;
         reverseRatio = 1;
         tileId = 52;
         slotId = 42;
         switch(variant) {
         case 0:
            textId += 1558;
            break;
         case 1:
            textId += 1564;
            break;
         case 2:
            textId += 1567;
            break;
         case 3:
            textId += 1561;
         }
         break;
      case 29:
         textId = 65;
         tileId = 22;
         slotId = 24;
         break;
      case 30:
         tileId = 22;
         slotId = 24;
         useTextId = false;
         params = new String[]{"" + titleX, MathUtil.getText(otherSide + 139)};
         switch(variant) {
         case 0:
            text = formatKey(1573, params);
            break;
         case 1:
            text = formatKey(1574, params);
            break;
         case 2:
            params[0] = params[1];
            text = formatKey(1575, params);
            break;
         case 3:
            params[0] = params[1];
            text = formatKey(1576, params);
         }
         break;
      case 31:
         slotId = 41;
         switch(variant) {
         case 0:
            textId = 1571;
            break;
         case 1:
            textId = 1572;
         }
      }

      if (useTextId) {
         showMessage(eventType, otherSide, MathUtil.getText(textId));
      } else {
         showMessage(eventType, otherSide, text);
      }

      scrollTextOffset = tileId;
      scrollTextSpeed = slotId;
      confirmOpen = special;
      if (special) {
         // Scale the base value by the strength ratio of the two sides, clamped to 1..10
         boolean reversed = reverseRatio != 0;
         int otherScore = scoreSide(otherSide, true, true, true, true, true, true, true) + 1;
         int playerScore = scoreSide(scrollY, true, true, true, true, true, true, true) + 1;
         int value = aiPlans[reversed ? 1 : 0][research];
         int ratio;
         if ((ratio = reversed ? otherScore / playerScore : playerScore / otherScore) == 0) {
            ratio = 1;
         } else if (ratio > 10) {
            ratio = 10;
         }

         value *= ratio;
         if (reversed && scrollY == 10) {
            value -= value / 4;
         }

         titleX = value;
      }

   }

   private static boolean canRetreat(int side) {
      int strength = getSideValue(side, 1);
      int unitCount = countEntitiesOfKind(side);
      int needed = 0;
      if (unitCount > 0) {
         needed = strength / unitCount + unitCount * 3;
      }

      int artillery = countArtillery(side);
      if (artillery < needed) {
         return true;
      } else {
         return false;
      }
   }

   public static boolean isOpposing(int first, int second) {
      if (first == second) {
         return false;
      } else if (first != 4 && second != 4) {
         if (first == scrollY || second == scrollY) {
            if (!isBlocked(first == scrollY ? second : first)) {
               return true;
            }

            return false;
         }

         return false;
      } else {
         return true;
      }
   }

   private static boolean tryCapture(MapUnit unit) {
      MapUnit city = null;

      for (int i = 0; i < pendingUnits.size; ++i) {
         MapUnit other;
         if ((other = (MapUnit)pendingUnits.items[i]).isCity() && sameTile(unit, other) && unitDistance(unit, other) <= 2) {
            city = other;
            break;
         }
      }

      if (city != null && city.isCity() && unit.getOwner() != 4) {
         // Give up if the city is guarded close by
         for (int i = 0; i < pendingUnits.size; ++i) {
            MapUnit defender = (MapUnit)pendingUnits.items[i];
            if (defender.partner == city && (defender.isGuarding() || defender.isPatrolling()) && unitDistance(defender, city) <= 2) {
               return false;
            }
         }

         ObjectList ring;
         (ring = nearbyCities).clear();
         collectRing(city.posX, city.posY, ring, 3);

         while (ring.size > 0) {
            int bestIndex = -1;
            int bestDistance = 2147483647;

            for (int i = 0; i < ring.size; ++i) {
               int distance;
               if ((distance = unitDistanceToTile(unit, (Tile)ring.items[i])) < bestDistance) {
                  bestDistance = distance;
                  bestIndex = i;
               }
            }

            if (bestIndex == -1) {
               return false;
            }

            Tile target = (Tile)ring.items[bestIndex];
            if (findPath(unit.route, unit.posX, unit.posY, target.row, target.col, unit.getOwner(), 0, true, 79, true) && unit.resumeMove()) {
               unit.queuedState = 18;
               return true;
            }

            ring.removeAt(bestIndex);
         }

         return false;
      } else {
         return false;
      }
   }

   private static boolean canMove(MapUnit unit) {
      int maxDistance = productionFlags[0];

      for (int i = 0; i < pendingUnits.size; ++i) {
         MapUnit other;
         if (sameTile(unit, other = (MapUnit)pendingUnits.items[i]) && unitDistance(unit, other) <= maxDistance) {
            return true;
         }
      }

      return false;
   }

   private static boolean canStepOn(MapUnit unit) {
      return isValidTarget(unit, getTile(unit.posX, unit.posY));
   }

   private static boolean isValidTarget(MapUnit unit, Tile tile) {
      if (tile.blocked) {
         return false;
      } else {
         int x = tile.row;
         int y = tile.col;
         // Keep three cells away from the map border
         if (x < 3 || x >= mapPixelHeight - 3 || y < 3 || y >= mapPixelWidth - 3) {
            return false;
         } else {
            for (int i = 0; i < pendingUnits.size; ++i) {
               MapUnit other;
               if ((other = (MapUnit)pendingUnits.items[i]).isCity() && unitDistanceToTile(other, tile) <= 2) {
                  return false;
               }
            }

            if (tile.getOwner() != -1 && !isTileOwnedBy(tile, unit)) {
               return false;
            } else {
               return true;
            }
         }
      }
   }

   private static boolean tryBestMove(MapUnit unit) {
      MapUnit target;
      if ((target = findPlayerUnit(unit.posX, unit.posY)) == null) {
         return false;
      } else {
         collectNearby(target.posX, target.posY, visibleUnits, 1);
         visibleUnits.removeAt(0);

         for (int i = 0; i < visibleUnits.size; ++i) {
            Tile tile = (Tile)visibleUnits.items[i];
            if (findPath(unit.route, unit.posX, unit.posY, tile.row, tile.col, unit.getOwner(), 0, true, 23, true) && unit.resumeMove()) {
               return true;
            }
         }

         return false;
      }
   }

   private static boolean tryAdvance(MapUnit unit, boolean ownedOnly, boolean ownedFlag) {
      boolean moved = false;
      Tile currentTile;
      Tile target;
      if ((target = pickRandomTile(currentTile = getTile(unit.posX, unit.posY), true)) != null && isSafeMove(currentTile, unit)) {
         if (currentTile.blocked) {
            unit.holdPosition();
         } else {
            unit.setAttackTarget(target);
         }

         return true;
      } else {
         int maxDistance = productionFlags[0];
         collectUnits(unit.getStat(0), nearbyUnits);

         for (int i = 0; i < nearbyUnits.size; ++i) {
            ((MapUnit)nearbyUnits.items[i]).assignRoute(visibleUnits);

            // Keep only tiles that are safe, optionally owned, and within range
            int index = 0;
            while (index < visibleUnits.size) {
               if (pickRandomTile((Tile)visibleUnits.items[index], true) != null && isSafeMove((Tile)visibleUnits.items[index], unit) && (!ownedOnly || isOwnedTileFlag((Tile)visibleUnits.items[index], ownedFlag)) && (maxDistance == -1 || unitDistanceToTile(unit, (Tile)visibleUnits.items[index]) <= maxDistance)) {
                  ++index;
               } else {
                  visibleUnits.removeAt(index);
               }
            }

            if (visibleUnits.size >= 1 && findPath(unit.route, unit.posX, unit.posY, ((Tile)visibleUnits.items[0]).row, ((Tile)visibleUnits.items[0]).col, unit.getOwner(), 0, true, 79, true) && unit.resumeMove()) {
               return true;
            }
         }

         return moved;
      }
   }

   private static boolean tryFlank(MapUnit unit) {
      boolean playerUnit = isPlayerUnit(unit);
      byte orderMode;
      if (isResearched(38, playerUnit)) {
         orderMode = 1;
      } else {
         if (!isResearched(7, playerUnit)) {
            return false;
         }

         orderMode = 0;
      }

      MapUnit target;
      if ((target = findReadyUnit(diplomacyOffer)) == null) {
         return false;
      } else {
         visibleUnits.clear();
         nearbyUnits.clear();
         MapUnit nearest = null;

         for (int i = 0; i < pendingUnits.size; ++i) {
            MapUnit city;
            if ((city = (MapUnit)pendingUnits.items[i]).isCity() && city.getOwner() == diplomacyOffer && !city.hasEscort() && !city.isCapital()) {
               nearbyUnits.add(city);
            }
         }

         if (nearbyUnits.size == 0) {
            return false;
         } else {
            // Take cities nearest first until one has a path to the target
            do {
               int bestDistance = 2147483647;

               for (int i = 0; i < nearbyUnits.size; ++i) {
                  MapUnit city = (MapUnit)nearbyUnits.items[i];
                  int distance;
                  if ((distance = unitDistance(unit, city)) < bestDistance) {
                     bestDistance = distance;
                     nearest = city;
                  }
               }

               nearbyUnits.remove(nearest);
            } while (nearbyUnits.size != 0 && !findPath(threatUnits, nearest.posX, nearest.posY, target.posX, target.posY, unit.getOwner(), 0, true, 64, false));

            if (threatUnits.size > 0) {
               int index = 0;

               Tile step;
               while (true) {
                  if (index >= threatUnits.size) {
                     step = null;
                     break;
                  }

                  if (!(step = (Tile)threatUnits.items[index]).occupied()) {
                     break;
                  }

                  ++index;
               }

               if (step != null && findPath(unit.route, unit.posX, unit.posY, step.row, step.col, unit.getStat(0), 0, true, 127, true)) {
                  unit.setMoveOrder(step.row, step.col, target.posX, target.posY, orderMode);
                  return true;
               } else {
                  return false;
               }
            } else {
               return false;
            }
         }
      }
   }

   private static boolean tryReturnToBase(MapUnit unit) {
      if (!isResearched(38, isPlayerUnit(unit))) {
         return false;
      } else {
         boolean ordered;
         if (getTile(unit.posX, unit.posY).canMoveAlong(0)) {
            unit.setMoveOrder(unit.posX, unit.posY, unit.posX, unit.posY, 1);
            ordered = true;
         } else {
            ordered = false;
         }

         if (ordered) {
            return true;
         } else {
            MapUnit home;
            if ((home = findReadyUnit(unit.getOwner())) == null) {
               return false;
            } else {
               collectReachableTiles(visibleUnits, getTile(home.posX, home.posY), -1, true);

               while (visibleUnits.size > 0) {
                  Tile nearest = null;
                  int bestDistance = 2147483647;

                  for (int i = 0; i < visibleUnits.size; ++i) {
                     int distance;
                     if (((Tile)visibleUnits.items[i]).kind == 0 && (distance = unitDistanceToTile(unit, (Tile)visibleUnits.items[i])) < bestDistance) {
                        bestDistance = distance;
                        nearest = (Tile)visibleUnits.items[i];
                     }
                  }

                  if (nearest == null) {
                     return false;
                  }

                  if (findPath(unit.route, unit.posX, unit.posY, nearest.row, nearest.col, unit.getOwner(), 0, true, 79, true) && unit.resumeMove()) {
                     return true;
                  }

                  visibleUnits.remove(nearest);
               }

               return false;
            }
         }
      }
   }

   private static boolean isSafeMove(Tile tile, MapUnit unit) {
      if (isTileOwnedBy(tile, unit) && !tile.isSelectable() && !hasAdjacentEnemy(tile, unit) && !tile.isLocked()) {
         return true;
      } else {
         return false;
      }
   }

   private static void highlightFor(MapUnit unit, ObjectList result) {
      result.clear();
      highlightReachableTiles(unit, false);

      for (int i = 0; i < pendingUnits.size; ++i) {
         MapUnit other;
         int owner = (other = (MapUnit)pendingUnits.items[i]).getOwner();
         if (isOpposing(unit.getOwner(), owner) && isTileSelectable(getTile(other.posX, other.posY))) {
            result.add(other);
         }
      }

      clearHighlight();
   }

   private static MapUnit findBestPiece(MapUnit unit, ObjectList pieces) {
      MapUnit best = null;
      int bestScore = 0;

      for (int i = 0; i < pieces.size; ++i) {
         MapUnit piece;
         getTile((piece = (MapUnit)pieces.items[i]).posX, piece.posY).collectUnits(visibleUnits);
         int score = 0;

         // Friendly neighbours lower the score, others raise it
         for (int j = 0; j < visibleUnits.size; ++j) {
            MapUnit neighbor = (MapUnit)visibleUnits.items[j];
            if (sameSide(unit, neighbor)) {
               score -= compareUnits(unit, neighbor);
            } else {
               score += compareUnits(unit, neighbor);
            }
         }

         if (score > bestScore && piece.isAttackMode()) {
            bestScore = score;
            best = piece;
         }
      }

      if (bestScore >= 5) {
         return best;
      } else {
         return null;
      }
   }
}
